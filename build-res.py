#!/usr/bin/env python3
"""Android resource step of the Maven build (run by exec-maven-plugin in generate-sources).

Unpacks each AAR that Maven copied to target/aar: its classes go to target/classes (Maven puts no
AAR on a class path), its res/ is rewritten into what Debian's aapt (v1) accepts. Then aapt compiles
the app's and the libraries' resources into R classes (one per package) and into the resource
package that Robolectric loads through com/android/tools/test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

BASE = os.path.dirname(os.path.abspath(__file__))
T = os.path.join(BASE, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")


def rewrite(text, layout, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item name="\1" type="id"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
    text = re.sub(r'(<attr )format="[^"]*" (name="android:[^"]+")', r'\1\2', text)
    text = re.sub(r'(<attr name="android:[^"]+") format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    text = text.replace('"android:lStar"', '"android_lStar"')
    if layout:
        text = text.replace('"@id/', '"@+id/')
    return text


def copy_res(src, dst):
    files = glob.glob(os.path.join(src, "*", "*"))
    macros = {}
    for f in files:
        if f.endswith(".xml"):
            for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                          open(f, encoding="utf-8").read()):
                macros[name] = value
    for f in files:
        folder = os.path.basename(os.path.dirname(f))
        v = re.search(r'-v(\d+)', folder)
        if v and int(v.group(1)) >= 31:
            continue
        out = os.path.join(dst, folder, os.path.basename(f))
        os.makedirs(os.path.dirname(out), exist_ok=True)
        if f.endswith(".xml"):
            text = open(f, encoding="utf-8").read()
            open(out, "w", encoding="utf-8").write(rewrite(text, folder.startswith("layout"), macros))
        else:
            shutil.copyfile(f, out)


def main():
    classes = os.path.join(T, "classes")
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            entries = z.namelist()
            for jar in [e for e in entries if e == "classes.jar" or (e.startswith("libs/") and e.endswith(".jar"))]:
                with z.open(jar) as j, zipfile.ZipFile(j) as cz:
                    for e in cz.namelist():
                        if e.endswith(".class"):
                            cz.extract(e, classes)
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            if any(e.startswith("res/") and not e.endswith("/") for e in entries):
                raw = os.path.join(T, "aar-res-raw", name)
                shutil.rmtree(raw, ignore_errors=True)
                z.extractall(raw, [e for e in entries if e.startswith("res/")])
                dst = os.path.join(T, "aar-res", name)
                shutil.rmtree(dst, ignore_errors=True)
                copy_res(os.path.join(raw, "res"), dst)
                res_dirs.append(dst)
                packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
           "-S", os.path.join(BASE, "src/main/res")]
    for d in res_dirs:
        cmd += ["-S", d]
    cmd += ["-I", FRAMEWORK, "--extra-packages", ":".join(sorted(set(packages))), "-J", gen, "-F", apk]
    subprocess.run(cmd, check=True)
    props = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as p:
        p.write("android_resource_apk=%s\nandroid_merged_manifest=%s\n"
                "android_custom_package=com.example.borrowersapp\n" % (apk, MANIFEST))


if __name__ == "__main__":
    sys.exit(main())
