#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven resolves the AndroidX, Material and Play services AARs but puts none on a class path. This
unpacks each one: its classes.jar and libs/*.jar go into target/classes (test AARs into
target/test-classes) and its res/ is linked by Debian's aapt together with src/main/res. aapt writes
the library R classes into target/generated-sources/r and the resource table into
target/resources.ap_, which Robolectric loads. The two R classes committed under src/main/java stay
the ones compiled, so aapt's copies of them are removed; res/values/public.xml keeps their ids.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

target, framework_res = sys.argv[1], sys.argv[2]
basedir = os.path.dirname(os.path.abspath(target))
unpacked = os.path.join(target, "aars")
generated = os.path.join(target, "generated-sources", "r")
COMMITTED_R = ["com/example/workdiary/R.java", "androidx/recyclerview/R.java"]

# aapt v1 (Android 10) refuses some aapt2-only syntax of newer AARs; these rewrite the unpacked copy.
MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>')


def fix_values(text, macros):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([-0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = MACRO.sub("", text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return replace_macros(text, macros)


def replace_macros(text, macros):
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)


def fix_res(res):
    files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    macros = {}
    for path in files:
        with open(path, encoding="utf-8") as f:
            macros.update(MACRO.findall(f.read()))
    for path in files:
        with open(path, encoding="utf-8") as f:
            text = f.read()
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            text = fix_values(text, macros)
        else:
            text = replace_macros(text.replace('"@id/', '"@+id/'), macros)
            text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        with open(path, "w", encoding="utf-8") as f:
            f.write(text)
    for d in os.listdir(res):
        version = re.search(r"-v(\d+)(-|$)", d)
        if version and int(version.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))


def unpack(listing, classes):
    """Unpacks the AARs named in Maven's class path file; returns (res dir, package) of each."""
    path = os.path.join(target, listing)
    aars = open(path).read().strip().split(os.pathsep) if os.path.exists(path) else []
    found = []
    for aar in filter(None, aars):
        into = os.path.join(unpacked, os.path.basename(aar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(into)
        jars = [os.path.join(into, "classes.jar")]
        libs = os.path.join(into, "libs")
        if os.path.isdir(libs):
            jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
        for jar in filter(os.path.exists, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes)
        res = os.path.join(into, "res")
        rtxt = os.path.join(into, "R.txt")
        if os.path.isdir(res):
            fix_res(res)
        manifest = open(os.path.join(into, "AndroidManifest.xml"), encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        has_r = os.path.exists(rtxt) and os.path.getsize(rtxt) > 0
        found.append((res if os.path.isdir(res) else None, package if has_r else None))
    return found


shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(generated, ignore_errors=True)
os.makedirs(generated)
libraries = unpack("aars-main.txt", os.path.join(target, "classes"))
unpack("aars-test.txt", os.path.join(target, "test-classes"))

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(basedir, "src/main/AndroidManifest.xml"), "-I", framework_res,
           "-S", os.path.join(basedir, "src/main/res")]
for res, _ in libraries:
    if res:
        command += ["-S", res]
packages = sorted({p for _, p in libraries if p and p != "com.example.workdiary"})
command += ["-J", generated, "--extra-packages", ":".join(packages),
            "--output-text-symbols", target, "-F", os.path.join(target, "resources.ap_")]
subprocess.run(command, check=True)
for committed in COMMITTED_R:
    os.remove(os.path.join(generated, committed))
