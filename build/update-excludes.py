#!/usr/bin/env python3
"""Finds the main sources that compile together and writes the others into pom.xml's exclude list.

Run from the project root after `mvn generate-sources` (it needs target/aar-jars and R.java):
    python3 build/update-excludes.py          # print the files left out, change nothing
    python3 build/update-excludes.py --write  # also write them between the pom's EXCLUDES markers
javac runs with no source path, as the pom's does, over every source less the files that failed,
until what is left compiles."""
import glob, os, re, subprocess, sys, tempfile

ROOT = 'src/main/java/'
with tempfile.TemporaryDirectory() as tmp:
    cpfile = os.path.join(tmp, 'cp')
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + cpfile],
                   check=True, stdout=subprocess.DEVNULL)
    cp = ':'.join(glob.glob('target/aar-jars/*/classes.jar') + [open(cpfile).read().strip()])
    files = []
    for top in (ROOT, 'stubs/java/', 'target/generated-sources/r/'):
        for d, _, names in os.walk(top):
            files += [os.path.join(d, n) for n in names if n.endswith('.java')]
    files.sort()
    out = set()
    while True:
        keep = [f for f in files if f not in out]
        with open(os.path.join(tmp, 'files'), 'w') as fh:
            fh.write('\n'.join(keep))
        r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-proc:none', '-Xmaxerrs', '1000000',
                            '-d', os.path.join(tmp, 'out'), '-cp', cp, '-sourcepath', os.path.join(tmp, 'none'),
                            '@' + os.path.join(tmp, 'files')], capture_output=True, text=True)
        bad = set(re.findall(r'^(\S+\.java):\d+: error:', r.stdout + r.stderr, re.M))
        if r.returncode == 0 and not bad:
            break
        if not bad:
            sys.exit(r.stdout + r.stderr)
        outside = [b for b in bad if not b.startswith(ROOT)]
        if outside:
            sys.exit('errors outside src/main/java: ' + ' '.join(sorted(outside)))
        out |= bad
        print('left out so far:', len(out), file=sys.stderr)
excluded = sorted(f[len(ROOT):] for f in out)
print('\n'.join(excluded))
print('%d of %d main files left out' % (len(excluded), sum(f.startswith(ROOT) for f in files)), file=sys.stderr)
if '--write' in sys.argv:
    pom = open('pom.xml').read()
    a = pom.index('<!-- BEGIN EXCLUDES -->') + len('<!-- BEGIN EXCLUDES -->')
    b = pom.index('            <!-- END EXCLUDES -->')
    body = ''.join('\n            <exclude>%s</exclude>' % f for f in excluded)
    open('pom.xml', 'w').write(pom[:a] + body + '\n' + pom[b:])
