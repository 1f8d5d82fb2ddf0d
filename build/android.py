#!/usr/bin/env python3
"""The Android part of the Maven build (run by exec-maven-plugin in generate-sources).

1. Gathers the sources of the build: src/main/java less the files that build/excluded.txt names
   (one path a line, relative to src/main/java; '#' starts a comment), into target/app-sources.
2. Unpacks each AAR of target/aars: classes.jar and libs/*.jar into target/classes (kept with
   their META-INF/*.kotlin_module), res/ into target/aar-res/<aar>/ with the rewrites that
   Debian's aapt (v1) needs for 2021-era AARs.
3. Runs aapt once over the manifest, src/main/res and every AAR's res, which writes R for the app
   and, with --extra-packages, for each library, with one set of ids; and the resources file that
   Robolectric loads through com/android/tools/test_config.properties.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'


def gather_sources(base, target):
    src = os.path.join(base, 'src/main/java')
    out = os.path.join(target, 'app-sources')
    excluded = set()
    # A trial build (ANDROID_ALL_SOURCES=1) compiles every file, to list what the left-out ones still lack.
    if os.environ.get('ANDROID_ALL_SOURCES') == '1':
        excluded_file = os.devnull
    else:
        excluded_file = os.path.join(base, 'build/excluded.txt')
    with open(excluded_file, encoding='utf-8') as f:
        for line in f:
            line = line.split('#', 1)[0].strip()
            if line:
                excluded.add(line)
    if os.path.isdir(out):
        shutil.rmtree(out)
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if rel in excluded:
                continue
            dest = os.path.join(out, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def rewrite_values(text):
    text = re.sub(r'<id\s+name=("[^"]*")\s*/>', r'<item type="id" name=\1/>', text)
    text = re.sub(r'<id\s+name=("[^"]*")\s*>\s*</id>', r'<item type="id" name=\1/>', text)

    def fix_styleable(match):
        body = match.group(2)
        seen = set()

        def fix_attr(attr):
            tag = attr.group(0)
            name = re.search(r'name="([^"]*)"', tag).group(1)
            if name in seen:
                return ''
            seen.add(name)
            if name.startswith('android:'):
                tag = re.sub(r'\s+format="[^"]*"', '', tag)
            return tag

        body = re.sub(r'<attr\b[^>]*/>|<attr\b[^>]*>.*?</attr>', fix_attr, body, flags=re.S)
        return match.group(1) + body + match.group(3)

    return re.sub(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', fix_styleable, text, flags=re.S)


def unpack_aars(target):
    aars = os.path.join(target, 'aars')
    classes = os.path.join(target, 'classes')
    res_root = os.path.join(target, 'aar-res')
    stamp = os.path.join(target, 'aar-res.stamp')
    os.makedirs(classes, exist_ok=True)
    names = sorted(n for n in os.listdir(aars) if n.endswith('.aar')) if os.path.isdir(aars) else []
    fresh = os.path.exists(stamp) and all(
        os.path.getmtime(os.path.join(aars, n)) <= os.path.getmtime(stamp) for n in names)
    libs = []
    for name in names:
        aar = os.path.join(aars, name)
        res_dir = os.path.join(res_root, name[:-4], 'res')
        with zipfile.ZipFile(aar) as z:
            manifest = z.read('AndroidManifest.xml').decode('utf-8')
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            has_r = any(n.startswith('res/') and not n.endswith('/') for n in z.namelist())
            if 'R.txt' in z.namelist() and z.read('R.txt').strip():
                has_r = True
            if not fresh:
                for entry in z.namelist():
                    if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                        jar_path = os.path.join(target, 'aar-jar.tmp')
                        with open(jar_path, 'wb') as f:
                            f.write(z.read(entry))
                        with zipfile.ZipFile(jar_path) as jar:
                            for member in jar.namelist():
                                if member.endswith('/') or member == 'META-INF/MANIFEST.MF':
                                    continue
                                if member.startswith('META-INF/') and not member.endswith('.kotlin_module'):
                                    continue
                                jar.extract(member, classes)
                        os.remove(jar_path)
                if os.path.isdir(res_dir):
                    shutil.rmtree(res_dir)
                for entry in z.namelist():
                    if entry.startswith('res/') and not entry.endswith('/'):
                        dest = os.path.join(res_dir, entry[4:])
                        os.makedirs(os.path.dirname(dest), exist_ok=True)
                        data = z.read(entry)
                        if entry.endswith('.xml'):
                            text = data.decode('utf-8')
                            if entry.startswith('res/values'):
                                text = rewrite_values(text)
                            elif entry.startswith('res/layout'):
                                text = text.replace('"@id/', '"@+id/')
                            data = text.encode('utf-8')
                        with open(dest, 'wb') as f:
                            f.write(data)
        libs.append((package, res_dir if os.path.isdir(res_dir) else None, has_r))
    if not fresh:
        os.makedirs(target, exist_ok=True)
        open(stamp, 'w').close()
    return libs


def run_aapt(base, target, libs):
    gen = os.path.join(target, 'generated-sources/r')
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    apk = os.path.join(target, 'resources.ap_')
    manifest = os.path.join(base, 'src/main/AndroidManifest.xml')
    packages = sorted({p for p, _, has_r in libs if has_r and p != 'dralalio.launcher'})
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-I', FRAMEWORK_RES, '-J', gen, '-F', apk,
           '-S', os.path.join(base, 'src/main/res')]
    for _, res_dir, _ in libs:
        if res_dir:
            cmd += ['-S', res_dir]
    assets = os.path.join(base, 'src/main/assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if packages:
        cmd += ['--extra-packages', ':'.join(packages)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('aapt failed')
    config_dir = os.path.join(target, 'classes/com/android/tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % apk)
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=dralalio.launcher\n')


def main():
    base, target = os.path.abspath(sys.argv[1]), os.path.abspath(sys.argv[2])
    gather_sources(base, target)
    libs = unpack_aars(target)
    run_aapt(base, target, libs)


if __name__ == '__main__':
    main()
