/*
 * Declares the library server's HTTP API for Retrofit, which generates the implementation when the
 * interface is passed to create(), as BaseActivity does for getMenuBadges. Each method maps to one
 * relative path resolved against the base URL of the Retrofit instance that created it. Path ids,
 * query values, JSON bodies and multipart parts come from the parameters, and replies are
 * converted into the declared response types. Every Call can run only once, through enqueue() or
 * execute(); clone() gives a fresh one for a retry.
 */
package com.example.borrowersapp;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

/**
 * A method's return type tells the converter how to read that endpoint's reply, so sharing
 * ApiResponse only works where the server sends that shape.
 */
public interface ApiService {

    /**
     * The fixed headers ask for a JSON reply and label the serialized LoginRequest body as JSON.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/login")
    Call<LoginResponse> login(@Body LoginRequest request);

    /**
     * Same POST-with-JSON pattern, but the reply is read as SendOtpResponse rather than
     * ApiResponse.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/register/send-otp")
    Call<SendOtpResponse> sendRegistrationOtp(@Body EmailRequest request);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/register/create-account")
    Call<ApiResponse> createAccount(@Body CreateAccountRequest request);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/register/verify-otp")
    Call<ApiResponse> verifyRegistrationOtp(@Body VerifyOtpRequest request);

    /**
     * No headers are declared, so the request carries only what the client adds.
     */
    @GET("v1/recommendations/dashboard")
    Call<DashboardRecommendationsResponse> getDashboardRecommendations();

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/forgot-password")
    Call<ApiResponse> sendResetCode(@Body EmailRequest request);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/reset-password")
    Call<ApiResponse> resetPassword(@Body ResetPasswordRequest request);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/change-password")
    Call<ApiResponse> changePassword(@Body ChangePasswordRequest request);

    // ==================== Books ====================

    @GET("v1/books")
    Call<BookResponse> getBooks(@Query("search") String search);

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null search drops search=,
     * but the int page is always sent.
     */
    @GET("v1/books")
    Call<BookResponse> getBooks(@Query("search") String search, @Query("page") int page);

    /**
     * Every map entry becomes one query parameter, and Retrofit rejects a null key or value with
     * an IllegalArgumentException.
     */
    @GET("v1/books")
    Call<BookResponse> searchBooks(@QueryMap Map<String, String> queryParams);

    /**
     * A single ISBN goes under the same isbn[] key that getAvailabilityMany repeats.
     */
    @Headers("Accept: application/json")
    @GET("v1/availability")
    Call<AvailabilityResponse> getAvailability(@Query("isbn[]") String isbn, @Query("date") String date);

    /**
     * The list adds one isbn[] parameter per element, so two ISBNs give two parameters and an
     * empty list adds none.
     */
    @Headers("Accept: application/json")
    @GET("v1/availability")
    Call<AvailabilityResponse> getAvailabilityMany(@Query("isbn[]") List<String> isbns, @Query("date") String date);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/reservations")
    Call<ApiResponse> reserveBook(@Body ReservationRequest request);

    // ==================== Reservations ====================

    @GET("v1/my-reservations/{borrowerId}")
    Call<List<Transaction>> getMyReservations(@Path("borrowerId") int borrowerId);

    /**
     * The reservation id is the only input, and it is substituted into the path.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/reservations/{id}/cancel")
    Call<ApiResponse> cancelReservation(@Path("id") int reservationId);

    // ==================== Fines ====================

    @GET("v1/borrower/{id}/fines")
    Call<FineResponse> getFines(@Path("id") int borrowerId);

    // ==================== Incident Reports ====================

    @GET("v1/borrower/{id}/incident-reports")
    Call<List<Report>> getIncidentReports(@Path("id") int borrowerId);

    /**
     * Sends the report as JSON; submitIncidentReportWithPhotos posts the same path as multipart
     * form data.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/incident-reports")
    Call<ApiResponse> submitIncidentReport(@Body IncidentReportRequest request);

    /**
     * Only Accept is fixed because Retrofit writes the multipart Content-Type with its boundary.
     * Each named RequestBody becomes a form field, and each photo Part must carry its own name and
     * filename.
     */
    @Headers("Accept: application/json")
    @Multipart
    @POST("v1/incident-reports")
    Call<ApiResponse> submitIncidentReportWithPhotos(
            @Part("TransactionID") RequestBody transactionId,
            @Part("Type") RequestBody type,
            @Part("Description") RequestBody description,
            @Part("Quantity") RequestBody quantity,
            @Part List<MultipartBody.Part> photos
    );

    // Borrowing History

    @GET("v1/borrower/{id}/history")
    Call<List<Transaction>> getBorrowingHistory(@Path("id") int borrowerId);

    // Borrowing Policies

    @GET("v1/borrowing-policy")
    Call<BorrowingPolicyResponse> getBorrowingPolicy();

    // ==================== Cart ====================

    @GET("v1/cart")
    Call<CartListResponse> getCart();

    /**
     * The reply is read as CartAddResponse, not the generic ApiResponse.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/cart")
    Call<CartAddResponse> addToCart(@Body CartAddRequest request);

    /**
     * The cart row id goes in the path, and the new values go in the JSON body.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @PUT("v1/cart/{id}")
    Call<ApiResponse> updateCartItem(@Path("id") int cartId, @Body CartUpdateRequest request);

    /**
     * The path id alone selects the row to delete.
     */
    @DELETE("v1/cart/{id}")
    Call<ApiResponse> removeCartItem(@Path("id") int cartId);

    // ==================== Notifications ====================

    @GET("v1/notifications/{borrowerId}")
    Call<NotificationResponse> getNotifications(@Path("borrowerId") int borrowerId);

    /**
     * No body is declared, so the notification id in the path is the only input.
     */
    @POST("v1/notifications/{notificationId}/read")
    Call<ApiResponse> markAsRead(@Path("notificationId") int notificationId);

    /**
     * No id is passed, so the request names no single notification.
     */
    @POST("v1/notifications/read-all")
    Call<ApiResponse> markAllAsRead();

    /**
     * No Content-Type is declared here, so the body's media type comes from the converter that
     * serializes DeviceTokenRequest.
     */
    @POST("v1/device-token")
    Call<ApiResponse> registerDeviceToken(@Body DeviceTokenRequest request);

    /**
     * BaseActivity.refreshCartBadge reads the cart count from this reply to fill the header badge.
     */
    @GET("v1/menu-badges")
    Call<MenuBadgeResponse> getMenuBadges();

    // ==================== Borrowed Books ====================

    @GET("v1/borrowed-books")
    Call<BorrowedBooksResponse> getBorrowedBooks();

    // ==================== Forum ====================

    @GET("v1/forum")
    Call<ForumListResponse> getForumPosts();

    /**
     * Same path as getForumPosts, plus an isbn query parameter.
     */
    @GET("v1/forum")
    Call<ForumListResponse> getForumPostsForBook(@Query("isbn") String isbn);

    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/forum")
    Call<ApiResponse> submitForumPost(@Body ForumPostRequest request);

    /**
     * The post id in the path picks the thread, and the comment text travels in the JSON body.
     */
    @Headers({
            "Accept: application/json",
            "Content-Type: application/json"
    })
    @POST("v1/forum/{postId}/comments")
    Call<ForumCommentResponse> submitForumComment(@Path("postId") int postId, @Body ForumCommentRequest request);

    // ==================== Forum Likes ====================

    // A like has no body: the path alone identifies the post.
    @POST("v1/forum/{postId}/like")
    Call<ForumLikeResponse> likeForumPost(@Path("postId") int postId);

    /**
     * DELETE on the like path reverses likeForumPost, and both replies are read as
     * ForumLikeResponse.
     */
    @DELETE("v1/forum/{postId}/like")
    Call<ForumLikeResponse> unlikeForumPost(@Path("postId") int postId);

    // ==================== Forum Comment Likes ====================

    @POST("v1/forum/comments/{commentId}/like")
    Call<ForumLikeResponse> likeForumComment(@Path("commentId") int commentId);

    /**
     * Mirrors unlikeForumPost, but keyed by comment id.
     */
    @DELETE("v1/forum/comments/{commentId}/like")
    Call<ForumLikeResponse> unlikeForumComment(@Path("commentId") int commentId);

    // ==================== E-Books ====================

    @GET("v1/ebooks")
    Call<EBookListResponse> getEBooks();

    /**
     * The four text fields are named form parts, and the file Part has no name in its annotation,
     * so it must be built with its own field name.
     */
    @Multipart
    @POST("v1/ebooks")
    Call<ApiResponse> submitEBook(
            @Part("Title") RequestBody title,
            @Part("Author") RequestBody author,
            @Part("Description") RequestBody description,
            @Part("Category") RequestBody category,
            @Part MultipartBody.Part file
    );

    /**
     * my-uploads is a fixed path segment under v1/ebooks.
     */
    @GET("v1/ebooks/my-uploads")
    Call<EBookUploadsResponse> getMyEBookUploads();

    // ==================== Privacy ====================

    @POST("v1/privacy-consent")
    Call<ApiResponse> acceptPrivacy();

    // ==================== Profile Picture (custom avatar) ====================

    @Multipart
    @POST("v1/profile-picture")
    Call<ProfilePictureResponse> uploadProfilePicture(@Part MultipartBody.Part photo);

    /**
     * Uses the same path and response type as uploadProfilePicture, with DELETE and no body.
     */
    @DELETE("v1/profile-picture")
    Call<ProfilePictureResponse> removeProfilePicture();

    // ==================== Logout ====================

    @POST("v1/logout")
    Call<ApiResponse> logout();

    // ==================== Cancel My Incident Report ====================

    @DELETE("v1/incident-reports/{id}")
    Call<ApiResponse> cancelIncidentReport(@Path("id") int reportId);
}
