#!/usr/bin/env python3
"""Lays out the jars Maven gathered as Equinox bundles and writes the configuration.

usage: assemble.py RUNDIR APPLICATION JAR_DIR...   (prints the launcher's and the framework's jar)
Jars that carry no OSGi headers are re-packed as bundles (symbolic name from the artifact, every
package exported, DynamicImport-Package: *), as shared/RCP-RUNTIME.md describes; batik-css takes
the name org.apache.batik.css that org.eclipse.e4.ui.css.core requires, and commons-jxpath loses
its unsatisfiable Import-Package.
"""
import os, re, shutil, sys, zipfile

RENAME = {"batik-css": "org.apache.batik.css"}
START = {"org.eclipse.equinox.common": "@2:start", "org.apache.felix.scr": "@2:start",
         "org.eclipse.equinox.event": "@2:start", "org.eclipse.core.runtime": "@start"}


def read_manifest(text):
    headers, key = {}, None
    for line in text.splitlines():
        if line.startswith(" ") and key:
            headers[key] += line[1:]
        elif ":" in line:
            key, value = line.split(":", 1)
            headers[key] = value.strip()
    return headers


def write_manifest(headers):
    out = []
    for key, value in headers.items():
        line = (key + ": " + value).encode()
        out.append(line[:72])
        for i in range(72, len(line), 71):
            out.append(b" " + line[i:i + 71])
    return b"\r\n".join(out) + b"\r\n\r\n"


def rewrite(src, dst, headers):
    with zipfile.ZipFile(src) as zin, zipfile.ZipFile(dst, "w", zipfile.ZIP_DEFLATED) as zout:
        zout.writestr("META-INF/MANIFEST.MF", write_manifest(headers))
        for item in zin.infolist():
            name = item.filename
            if name == "META-INF/MANIFEST.MF" or re.match(r"META-INF/[^/]+\.(SF|RSA|DSA)$", name):
                continue
            zout.writestr(item, zin.read(name))


def bundle(src, plugins):
    """Copies or re-packs one jar into plugins; returns its symbolic name."""
    dst = os.path.join(plugins, os.path.basename(src))
    with zipfile.ZipFile(src) as z:
        names = z.namelist()
        mf = z.read("META-INF/MANIFEST.MF").decode("utf-8", "replace") if "META-INF/MANIFEST.MF" in names else ""
    headers = read_manifest(mf)
    bsn = headers.get("Bundle-SymbolicName", "").split(";")[0].strip()
    if bsn == "org.apache.commons.jxpath":
        headers.pop("Import-Package", None)
        headers["DynamicImport-Package"] = "*"
        rewrite(src, dst, headers)
    elif bsn:
        shutil.copyfile(src, dst)
    else:
        m = re.match(r"(.+?)-(\d+)(?:\.(\d+))?(?:\.(\d+))?[^/]*\.jar$", os.path.basename(src))
        bsn = RENAME.get(m.group(1), m.group(1))
        packages = sorted({n.rsplit("/", 1)[0].replace("/", ".") for n in names
                           if n.endswith(".class") and "/" in n and not n.startswith(("META-INF/", "java/"))})
        rewrite(src, dst, {"Manifest-Version": "1.0", "Bundle-ManifestVersion": "2",
                               "Bundle-SymbolicName": bsn,
                               "Bundle-Version": ".".join(g or "0" for g in m.group(2, 3, 4)),
                               **({"Export-Package": ",".join(packages)} if packages else {}),
                               "DynamicImport-Package": "*"})
    return bsn, dst


def main():
    rundir, application = sys.argv[1], sys.argv[2]
    plugins = os.path.join(rundir, "plugins")
    shutil.rmtree(plugins, ignore_errors=True)
    os.makedirs(plugins, exist_ok=True)
    os.makedirs(os.path.join(rundir, "configuration"), exist_ok=True)
    entries, framework, launcher = [], None, None
    for folder in sys.argv[3:]:
        for jar in sorted(os.listdir(folder)):
            if not jar.endswith(".jar"):
                continue
            if jar.startswith("org.eclipse.osgi-"):
                framework = os.path.abspath(os.path.join(folder, jar))
                continue
            if jar.startswith("org.eclipse.equinox.launcher-"):
                launcher = os.path.abspath(os.path.join(folder, jar))
                continue
            bsn, dst = bundle(os.path.join(folder, jar), plugins)
            entries.append("reference:file:" + os.path.abspath(dst) + START.get(bsn, ""))
    with open(os.path.join(rundir, "configuration", "config.ini"), "w") as f:
        f.write("osgi.bundles=" + ",\\\n ".join(entries) + "\n")
        f.write("osgi.bundles.defaultStartLevel=4\n")
        f.write("eclipse.application=" + application + "\n")
        f.write("eclipse.product=jp.quadevex.concierge.framework.product\n")
    print(launcher, framework)


main()
