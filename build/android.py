#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path, so this script:
  1. unpacks each AAR that maven-dependency-plugin copied to target/aar, extracting its classes.jar
     (and libs/*.jar) into target/classes, where javac and surefire see them (the tests' own AARs,
     in target/aar-test, into target/test-classes);
  2. copies each AAR's res/ made readable by Debian's aapt (v1, API 29 framework);
  3. runs aapt over src/main/res and those resources: R.java for the app and every library package,
     and target/resources.ap_ (resources and assets) for Robolectric;
  4. writes Robolectric's config, com/android/tools/test_config.properties, to target/test-classes.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>\s*', "", text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    return re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)


def unpack(aar, classes, res_out):
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                jar = os.path.join(T, "aar-jar.tmp")
                with open(jar, "wb") as f:
                    f.write(z.read(name))
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [n for n in j.namelist() if not n.startswith("META-INF/")])
            elif name.startswith("res/") and not name.endswith("/"):
                data = z.read(name)
                if name.endswith(".xml"):
                    text = data.decode("utf-8")
                    if name.startswith("res/values"):
                        text = fix_values(text)
                    elif name.startswith("res/layout"):
                        text = text.replace('"@id/', '"@+id/')
                    data = text.encode("utf-8")
                path = os.path.join(res_out, name[4:])
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as f:
                    f.write(data)
    return package


def main():
    classes = os.path.join(T, "classes")
    gen = os.path.join(T, "generated-sources", "r")
    for d in (gen, os.path.join(T, "aar-res")):
        shutil.rmtree(d, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(T, "aar", "*.aar"))):
        res_out = os.path.join(T, "aar-res", os.path.basename(aar)[:-4])
        package = unpack(aar, classes, res_out)
        if package not in packages:
            packages.append(package)
        if os.path.isdir(res_out):
            res_dirs += ["-S", res_out]
    for aar in sorted(glob.glob(os.path.join(T, "aar-test", "*.aar"))):
        unpack(aar, os.path.join(T, "test-classes"), os.path.join(T, "aar-res", "test"))
    os.makedirs(gen, exist_ok=True)
    apk = os.path.join(T, "resources.ap_")
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST,
               "-S", os.path.join(ROOT, "src", "main", "res")] + res_dirs + [
               "-A", os.path.join(ROOT, "src", "main", "assets"), "-I", FRAMEWORK,
               "-J", gen, "-F", apk, "--extra-packages", ":".join(packages)]
    if subprocess.call(command) != 0:
        sys.exit("aapt failed")
    # core reads R.styleable.X_android_lStar, whose attr the API 29 framework lacks: alias it to X_lStar.
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        with open(r, encoding="utf-8") as f:
            text = f.read()
        text = re.sub(r"(\n\s*public static (?:final )?int (\w+)_lStar\s*=\s*(\d+);)",
                      r"\1\n        public static final int \2_android_lStar = \3;", text)
        with open(r, "w", encoding="utf-8") as f:
            f.write(text)
    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=edu.byu.scriptures\n"
                % (apk, MANIFEST))


if __name__ == "__main__":
    main()
