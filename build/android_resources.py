#!/usr/bin/env python3
"""Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, links the
app's and the libraries' Android resources with Debian's aapt (generating R for every package) and
writes the test_config.properties through which Robolectric finds the result.

Debian's aapt (v1, API-29 framework) rejects some newer resource syntax, so each library's res is
rewritten on a copy before linking."""
import glob
import io
import os
import re
import shutil
import subprocess
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
WORK = os.path.join(TARGET, 'android')
CAPACITOR = os.path.join(ROOT, 'node_modules/@capacitor/android/capacitor/src/main')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aar, into):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as classes:
                    for entry in classes.namelist():
                        if not entry.startswith('META-INF/'):
                            classes.extract(entry, into)


def newer_than_29(folder):
    m = re.search(r'-v(\d+)', folder)
    return m is not None and int(m.group(1)) > 29


def rewrite_values(text):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">([^<]*)</id>', r'<item type="id" name="\1">\2</item>', text)
    text = re.sub(r'<dimen name="([^"]+)">([-\d.]+%p?)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)

    def styleable(m):
        body = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r'<attr \1', m.group(0))
        body = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', body)
        return re.sub(r'\s*<attr name="android:lStar"\s*/>', '', body)
    return re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, text, flags=re.S)


def copy_res(src, dest):
    macros = {}
    for values in glob.glob(os.path.join(src, 'values*', '*.xml')):
        with open(values, encoding='utf-8') as f:
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read()))
    for folder in sorted(os.listdir(src)):
        if newer_than_29(folder):
            continue
        for path in glob.glob(os.path.join(src, folder, '*')):
            out = os.path.join(dest, folder, os.path.basename(path))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not path.endswith('.xml'):
                shutil.copyfile(path, out)
                continue
            with open(path, encoding='utf-8') as f:
                text = f.read()
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
            if folder.startswith('values'):
                text = rewrite_values(text)
            else:
                text = re.sub(r'"@id/', '"@+id/', text)
                if 'android:lStar' in text:
                    text = text.replace('android:lStar', 'app:lStar')
                    if 'xmlns:app=' not in text:
                        text = re.sub(r'(<\w+)', r'\1 xmlns:app="http://schemas.android.com/apk/res-auto"', text, count=1)
            with open(out, 'w', encoding='utf-8') as f:
                f.write(text)


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    assets = os.path.join(WORK, 'assets')
    shutil.copytree(os.path.join(ROOT, 'src/main/assets'), assets)
    shutil.copytree(os.path.join(CAPACITOR, 'assets'), assets, dirs_exist_ok=True)
    res_dirs = [os.path.join(ROOT, 'src/main/res'), os.path.join(WORK, 'res', 'capacitor')]
    packages = ['com.getcapacitor.android']
    copy_res(os.path.join(CAPACITOR, 'res'), res_dirs[1])
    libraries = [(aar, 'classes') for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', '*.aar')))]
    libraries += [(aar, 'test-classes') for aar in sorted(glob.glob(os.path.join(TARGET, 'aar-test', '*.aar')))]
    for aar, classes in libraries:
        unpack_classes(aar, os.path.join(TARGET, classes))
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            res = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            if not res or classes != 'classes':
                continue
            package = re.search(r'package="([^"]+)"', z.read('AndroidManifest.xml').decode()).group(1)
            z.extractall(os.path.join(WORK, 'aar', name), res)
        packages.append(package)
        copy_res(os.path.join(WORK, 'aar', name, 'res'), os.path.join(WORK, 'res', name))
        res_dirs.append(os.path.join(WORK, 'res', name))
    generated = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(generated, ignore_errors=True)
    os.makedirs(generated)
    apk = os.path.join(WORK, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-A', assets, '-I', FRAMEWORK,
               '-J', generated, '-F', apk, '--extra-packages', ':'.join(sorted(set(packages)))]
    for res in res_dirs:
        command += ['-S', res]
    subprocess.run(command, check=True)
    for r_java in glob.glob(os.path.join(generated, '**', 'R.java'), recursive=True):
        with open(r_java, encoding='utf-8') as f:
            text = f.read()
        text = re.sub(r'/\*\*.*?\*/', '', text, flags=re.S)
        text = re.sub(r'(public static int ColorStateListItem_lStar = \d+;)',
                      r'\1 public static int ColorStateListItem_android_lStar = ColorStateListItem_lStar;', text)
        with open(r_java, 'w', encoding='utf-8') as f:
            f.write(text)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\n'
                'android_custom_package=com.evbevio.app\n'
                % (os.path.join(ROOT, 'src/main/AndroidManifest.xml'), assets, apk))


if __name__ == '__main__':
    main()
