package com.example.borrowersapp;

public class LoginResponse {
    private boolean success;
    private String message;
    private String token;
    private Borrower borrower;

    // Privacy consent status. `true` = on file, `false` = consent still
    // required. A boxed Boolean so a field missing from the response parses
    // as null and is not treated as needing consent.
    private Boolean privacy_accepted;
    private String privacy_notice_url;

    public boolean needsPrivacyConsent() {
        // True only for an explicit false. Both null and true return false.
        return Boolean.FALSE.equals(privacy_accepted);
    }

    public String getPrivacyNoticeUrl() { return privacy_notice_url; }

    public boolean isSuccess() { return success; }
    public String getMessage()  { return message; }
    public String getToken()    { return token; }
    public Borrower getBorrower(){ return borrower; }

    /**
     * Field names must match the JSON keys exactly, including their capitals.
     */
    public static class Borrower {
        private int BorrowerID;
        private String UniqueID;
        private String FirstName;
        private String LastName;
        private String Email;
        private String Program;
        private String ProfilePictureUrl;
        private int BorrowerRoleID;

        public int getBorrowerID() { return BorrowerID; }
        public String getUniqueID(){ return UniqueID; }
        public String getFirstName(){ return FirstName; }
        public String getLastName(){ return LastName; }
        public String getEmail()   { return Email; }
        public String getProgram() { return Program; }
        public String getProfilePictureUrl(){ return ProfilePictureUrl; }
        public int getBorrowerRoleID(){ return BorrowerRoleID; }
    }
}
