#!/usr/bin/env python3
"""Build step (maven-antrun, generate-sources): jetifies the AARs built on the old support library,
unpacks every AAR's classes into target/classes (test-only AARs into target/test-classes), and
links src/main/res with the AARs' resources through Debian's aapt into the R classes and the
resource package Robolectric loads; compiles the R classes.  Usage: prepare_android.py JETIFIER_CLASSPATH FRAMEWORK_RES_APK"""
import glob, os, re, shutil, subprocess, sys, zipfile

cp, framework = sys.argv[1], sys.argv[2]
base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, 'target')
aars = os.path.join(target, 'aars')
unpacked = os.path.join(target, 'aar-unpacked')
OLD_SUPPORT = ('core-0.9.6.0.aar', 'library-1.4.2.aar', 'picasso-2.71828.aar')


def jetified(path):
    out = os.path.join(aars, 'jetified', os.path.basename(path))
    if not os.path.exists(out) or os.path.getmtime(out) < os.path.getmtime(path):
        os.makedirs(os.path.dirname(out), exist_ok=True)
        subprocess.run(['java', '-cp', cp, os.path.join(base, 'scripts', 'Jetify.java'), path, out], check=True)
    return out


def patch_values(res):
    # aapt v1 reads neither <id name="x"/> nor a format on <attr name="android:..."> in a styleable.
    for path in glob.glob(os.path.join(res, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        new = re.sub(r'<attr ((?:format="[^"]*"\s+)?)name="(android:[^"]+)"\s*(?:format="[^"]*")?',
                     r'<attr name="\2"', new)
        if new != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(new)


def unpack(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    into = os.path.join(unpacked, name)
    shutil.rmtree(into, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(into)
    for jar in [os.path.join(into, 'classes.jar')] + glob.glob(os.path.join(into, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
    res = os.path.join(into, 'res')
    if os.path.isdir(res):
        patch_values(res)
    with open(os.path.join(into, 'AndroidManifest.xml'), encoding='utf-8') as f:
        package = re.search(r'package="([^"]+)"', f.read()).group(1)
    return (res if os.path.isdir(res) else None), package


main = sorted(glob.glob(os.path.join(aars, 'main', '*.aar')))
main_names = {os.path.basename(a) for a in main}
res_dirs, packages = [], []
for aar in main:
    res, package = unpack(jetified(aar) if os.path.basename(aar) in OLD_SUPPORT else aar,
                          os.path.join(target, 'classes'))
    if res:
        res_dirs.append(res)
    packages.append(package)
for aar in sorted(glob.glob(os.path.join(aars, 'test', '*.aar'))):
    if os.path.basename(aar) not in main_names:
        unpack(aar, os.path.join(target, 'test-classes'))

gen = os.path.join(target, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
       '-M', os.path.join(base, 'src', 'main', 'AndroidManifest.xml'), '-S', os.path.join(base, 'src', 'main', 'res')]
for res in res_dirs:
    cmd += ['-S', res]
cmd += ['-I', framework, '-J', gen, '-F', os.path.join(target, 'resources.ap_'),
        '--extra-packages', ':'.join(sorted(set(packages) - {'io.validate.memberme'}))]
subprocess.run(cmd, check=True)
# The R classes are compiled here, so that kotlinc and javac find them as classes.
subprocess.run(['javac', '-nowarn', '-d', os.path.join(target, 'classes')]
               + glob.glob(os.path.join(gen, '**', 'R.java'), recursive=True), check=True)
