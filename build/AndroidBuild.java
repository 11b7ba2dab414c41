// The Android build steps Maven lacks, run by exec-maven-plugin before compilation (JDK only):
//   java AndroidBuild.java <project dir> <build dir> <framework-res.apk>
// 1. unpacks each AAR copied to <build dir>/aar/{main,test}: classes.jar and libs/*.jar into classes/ or
//    test-classes/, its res/ (made readable to aapt v1), R.txt and manifest kept for the steps below;
// 2. merges the app's manifest with the AARs' (test AARs included);
// 3. packages all resources with Debian's aapt (v1), the app's ids pinned to the checked-in R.java,
//    and fails where aapt's R.txt and R.java differ;
// 4. writes each library's R class with aapt's values, and Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * main runs four steps in a fixed order, and every later step reads files or maps written by an
 * earlier one. knownAttrs must be filled before the first call to fix, because unpack, copyRes and
 * the aapt copy of the manifest all pass text through it.
 */
public class AndroidBuild {
    /**
     * The android namespace URI. mergeInto reads android:name through it to decide whether two
     * manifest elements are the same entry.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";
    /**
     * dropTools matches this URI twice: as the namespace of tools: attributes, and as the value of
     * the xmlns:tools declaration itself.
     */
    static final String TOOLS = "http://schemas.android.com/tools";
    /**
     * This set stays null until main fills it from the framework APK, so a call to fix before that
     * point throws NullPointerException.
     */
    static Set<String> knownAttrs;

    /**
     * res is null when the AAR had no res/ entries, and main then passes no -S for it. rTxt is
     * empty when the AAR has no R.txt. manifest is read unguarded in steps 2 and 4, so each AAR
     * needs an AndroidManifest.xml.
     */
    record Lib(String name, boolean main, Path res, Document manifest, List<String> rTxt) {}

    public static void main(String[] args) throws Exception {
        // out is made absolute so that the paths later written into test_config.properties do not
        // depend on the working directory of the test run.
        Path project = Path.of(args[0]), out = Path.of(args[1]).toAbsolutePath(), framework = Path.of(args[2]);
        Path work = out.resolve("android");
        // The work dir and both generated R source roots are cleared first. An R class for an AAR
        // that is no longer present therefore does not stay on the compile path.
        for (Path p : List.of(work, out.resolve("generated-sources/android-r"), out.resolve("generated-test-sources/android-r")))
            deleteTree(p);
        Files.createDirectories(work);
        knownAttrs = new HashSet<>();
        // The names of the attributes the framework APK defines are collected from aapt's dump. A
        // line such as "spec resource 0x… android:attr/theme:" adds "theme". fix keeps only
        // android: attributes found here.
        Matcher am = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+):").matcher(run(List.of("aapt", "dump", "resources", framework.toString())));
        while (am.find()) knownAttrs.add(am.group(1));

        // 1. AARs
        List<Lib> libs = new ArrayList<>();
        // AARs are deduplicated by file name, and main is scanned before test. An AAR present in
        // both scopes is therefore unpacked once, as a main library into classes/.
        Set<String> seen = new HashSet<>();
        for (String scope : List.of("main", "test")) {
            Path dir = out.resolve("aar").resolve(scope);
            // A scope with no aar directory is skipped, so a build with no AARs at all still
            // works.
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.list(dir)) {
                // Sorting fixes the order of libs. That order decides which duplicate manifest
                // element is kept, the order of the -S flags, and which library writes a shared
                // package's R.
                for (Path aar : s.sorted().toList())
                    if (seen.add(aar.getFileName().toString()))
                        libs.add(unpack(aar, scope.equals("main"), out.resolve(scope.equals("main") ? "classes" : "test-classes"), work.resolve("lib-res")));
            }
        }

        // 2. merged manifest: the app's, with the AARs' permissions and <application> children
        Document manifest = parse(Files.readAllBytes(project.resolve("src/main/AndroidManifest.xml")));
        // child throws NoSuchElementException if the app manifest has no <application>.
        Element root = manifest.getDocumentElement(), application = child(root, "application");
        // The app package is used three times: it replaces ${applicationId}, it locates the
        // checked-in R.java, and it becomes Robolectric's android_custom_package.
        String pkg = root.getAttribute("package");
        // mergeInto keeps whatever element is already present. The app's own entries therefore win
        // over library entries, and earlier libraries win over later ones.
        for (Lib lib : libs) {
            for (Element e : children(lib.manifest.getDocumentElement())) {
                // Both <permission> and <uses-permission> end with "permission" and are merged
                // into the manifest root. Other top-level library elements are not copied.
                if (e.getTagName().endsWith("permission")) mergeInto(manifest, root, e);
                if (e.getTagName().equals("application"))
                    for (Element c : children(e)) mergeInto(manifest, application, c);
            }
        }
        // tools: attributes and the xmlns:tools declaration are removed before serializing, so
        // they reach neither aapt nor Robolectric.
        dropTools(root);
        // The placeholder is replaced as plain text across the whole manifest, including any
        // library element that used it.
        String merged = serialize(manifest).replace("${applicationId}", pkg);
        // This unfixed merge is the manifest Robolectric loads through test_config.properties.
        // aapt gets the fix'ed copy under aapt/.
        Files.writeString(work.resolve("AndroidManifest.xml"), merged);
        Files.createDirectories(work.resolve("aapt"));
        Files.writeString(work.resolve("aapt/AndroidManifest.xml"), fix(merged));

        // 3. app resources with a public.xml pinning R.java's ids, then one aapt call for everything
        Map<String, String> rJava = new TreeMap<>();
        // type holds the name of the last nested class seen. Each hex int field after it is stored
        // as "type name". For example, "int app_name = 0x…;" inside "class string" becomes the key
        // "string app_name".
        String type = null;
        for (String line : Files.readAllLines(project.resolve("src/main/java/" + pkg.replace('.', '/') + "/R.java"))) {
            // Only int fields with a hex literal match. int[] styleable arrays and decimal
            // styleable indices are not pinned or checked.
            Matcher m = Pattern.compile("class (\\w+)|int (\\w+) = (0x[0-9a-fA-F]+);").matcher(line);
            // Lines with neither a class nor a hex field, such as the package line, are skipped.
            // The outer "class R" sets type only until the first nested class.
            if (!m.find()) continue;
            if (m.group(1) != null) type = m.group(1);
            else rJava.put(type + " " + m.group(2), m.group(3));
        }
        Path appRes = work.resolve("app-res");
        // The resources the app defines are copied through fix. Their "type name" keys are kept
        // for the check that every one appears in R.java.
        Map<String, String> appNames = copyRes(project.resolve("src/main/res"), appRes);
        StringBuilder pub = new StringBuilder("<resources>\n");
        rJava.forEach((k, id) -> pub.append("  <public type=\"").append(k.split(" ")[0]).append("\" name=\"")
                .append(k.split(" ")[1]).append("\" id=\"").append(id).append("\"/>\n"));
        Files.createDirectories(appRes.resolve("values"));
        // public.xml is written after copyRes, so it replaces any values/public.xml the app's own
        // res tree had. Each R.java entry becomes a <public> tag with its id, so aapt assigns the
        // same ids.
        Files.writeString(appRes.resolve("values/public.xml"), pub + "</resources>\n");

        // -I links android: references against the framework APK. The fixed manifest under aapt/
        // is the one aapt reads.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
                "-M", work.resolve("aapt/AndroidManifest.xml").toString(), "-I", framework.toString(), "-S", appRes.toString()));
        // Each library with resources adds its own -S. Libraries without res/ add nothing.
        for (Lib lib : libs) if (lib.res != null) aapt.addAll(List.of("-S", lib.res.toString()));
        Files.createDirectories(work.resolve("gen"));
        // --output-text-symbols writes R.txt into work; the lines below read it. -F writes
        // resources.ap_, which Robolectric loads.
        aapt.addAll(List.of("-J", work.resolve("gen").toString(), "--output-text-symbols", work.toString(),
                "-F", work.resolve("resources.ap_").toString()));
        // run throws with aapt's combined output if aapt exits non-zero, so the build stops before
        // any R check.
        run(aapt);

        Map<String, String> rTxt = new HashMap<>();
        // Each R.txt line is split into at most 4 fields: java type, resource type, name, value.
        // The limit keeps an int[] value such as "{ 0x…, 0x… }" in one piece as f[3].
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            rTxt.put(f[1] + " " + f[2], f[3]);
        }
        List<String> diff = new ArrayList<>();
        // Each pinned id must equal aapt's. An entry aapt did not emit shows up as "aapt null".
        rJava.forEach((k, id) -> { if (!id.equals(rTxt.get(k))) diff.add(k + ": R.java " + id + ", aapt " + rTxt.get(k)); });
        // Each resource the app defines must also be in R.java, so adding a resource requires
        // adding its id to the checked-in R.java.
        appNames.forEach((k, file) -> { if (!rJava.containsKey(k)) diff.add(k + " (" + file + ") is not in R.java"); });
        // All mismatches are collected first and reported in one exception.
        if (!diff.isEmpty()) throw new IllegalStateException("R.java and the resources differ:\n  " + String.join("\n  ", diff));

        // 4. each library's R class with aapt's values; Robolectric's config
        Set<String> written = new HashSet<>();
        for (Lib lib : libs) {
            String p = lib.manifest.getDocumentElement().getAttribute("package");
            // A library without R.txt gets no R class.
            if (lib.rTxt.isEmpty() || !written.add(p)) continue;
            // A TreeMap orders the nested classes by resource type, so the generated source is
            // stable from run to run.
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String line : lib.rTxt) {
                String[] f = line.split(" ", 4);
                // The value comes from aapt's merged R.txt by "type name". The library's own value
                // is used only when aapt emitted none for that name.
                String v = rTxt.getOrDefault(f[1] + " " + f[2], f[3]);
                // int[] values are wrapped as "new int[] {…}". For example, "int[] styleable Foo {
                // 0x… }" becomes "public static int[] Foo = new int[] { 0x… };". Fields are not
                // final.
                classes.computeIfAbsent(f[1], t -> new StringBuilder()).append("    public static ").append(f[0])
                        .append(' ').append(f[2]).append(" = ").append(f[0].equals("int[]") ? "new int[] " + v : v).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + p + ";\n\npublic final class R {\n");
            classes.forEach((t, body) -> src.append("  public static final class ").append(t).append(" {\n").append(body).append("  }\n"));
            // A main library's R goes to generated-sources and a test library's to
            // generated-test-sources, matching where its classes were unpacked.
            Path f = out.resolve(lib.main ? "generated-sources/android-r" : "generated-test-sources/android-r")
                    .resolve(p.replace('.', '/') + "/R.java");
            Files.createDirectories(f.getParent());
            Files.writeString(f, src + "}\n");
        }
        // Robolectric looks up com/android/tools/test_config.properties on the test classpath,
        // which is why the file is written under test-classes.
        Path config = out.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + work.resolve("AndroidManifest.xml")
                + "\nandroid_resource_apk=" + work.resolve("resources.ap_") + "\nandroid_custom_package=" + pkg + "\n");
    }

    /** Unzips an AAR: its jars' classes into {@code classes}, its res/ (fixed) into {@code resRoot/<name>}. */
    static Lib unpack(Path aar, boolean main, Path classes, Path resRoot) throws Exception {
        // The name without ".aar" names both the res copy and the marker file.
        String name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
        Path res = resRoot.resolve(name);
        Document manifest = null;
        List<String> rTxt = List.of();
        // unjar is false when an earlier run left the marker file in this classes dir. The jars
        // are then not extracted again, but res, the manifest and R.txt are read on every run
        // because work was deleted.
        boolean hasRes = false, unjar = !Files.exists(classes.resolve("META-INF/aar/" + name)); // once per build dir
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (e.isDirectory()) continue;
                // Each entry is read fully into memory before it is sorted into one of the
                // branches below.
                byte[] data = zip.getInputStream(e).readAllBytes();
                // && binds tighter than ||, so this matches classes.jar or any .jar under libs/.
                if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) { if (unjar) unjar(data, classes); }
                else if (n.equals("AndroidManifest.xml")) manifest = parse(data);
                else if (n.equals("R.txt")) rTxt = new String(data, StandardCharsets.UTF_8).lines().filter(l -> !l.isBlank()).toList();
                else if (n.startsWith("res/")) {
                    hasRes = true;
                    // The "res/" prefix is stripped, so the tree under resRoot/<name> is a plain
                    // res directory for -S.
                    Path f = res.resolve(n.substring(4));
                    Files.createDirectories(f.getParent());
                    // XML is decoded as UTF-8 and passed through fix. Other resources, such as
                    // images, are written byte for byte.
                    Files.write(f, n.endsWith(".xml") ? fix(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8) : data);
                }
            }
        }
        // The marker is written only after the whole AAR was processed. An unpack that throws
        // partway therefore extracts the jars again on the next run.
        Files.createDirectories(classes.resolve("META-INF/aar"));
        Files.writeString(classes.resolve("META-INF/aar/" + name), "");
        return new Lib(name, main, hasRes ? res : null, manifest, rTxt);
    }

    /** Extracts a jar's classes and resources; service files of several jars are joined. */
    static void unjar(byte[] jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String n = e.getName();
                // The jar manifest, module-info and multi-release version folders are skipped.
                // Other same-named files from a later jar overwrite earlier ones, except service
                // files.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class") || n.startsWith("META-INF/versions/")) continue;
                Path f = dest.resolve(n);
                Files.createDirectories(f.getParent());
                byte[] data = in.readAllBytes();
                // Service files from several jars are merged line by line. A LinkedHashSet keeps
                // first-seen order and drops repeats: jar A listing x and jar B listing x and y
                // give x, y.
                if (n.startsWith("META-INF/services/") && Files.exists(f)) {
                    Set<String> lines = new LinkedHashSet<>(Files.readAllLines(f));
                    lines.addAll(new String(data, StandardCharsets.UTF_8).lines().toList());
                    Files.write(f, lines);
                } else Files.write(f, data);
            }
        }
    }

    /** Copies a res tree through {@link #fix}; returns "type name" -> file of each resource it defines. */
    static Map<String, String> copyRes(Path from, Path to) throws IOException {
        Map<String, String> names = new TreeMap<>();
        // Only these value tags count as app resources. Ids, attrs and styleables declared in
        // values files are not checked against R.java.
        Pattern value = Pattern.compile("<(string|plurals|string-array|integer-array|array|color|dimen|bool|integer|style)\\s+name=\"([^\"]+)\"");
        try (Stream<Path> s = Files.walk(from)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                Path rel = from.relativize(f), dest = to.resolve(rel);
                Files.createDirectories(dest.getParent());
                // The qualifiers after the first dash are dropped, so "drawable-hdpi/ic_a.png"
                // gives the key "drawable ic_a". A name such as "foo.9.png" keys as "foo".
                String dir = rel.getParent().toString().split("-")[0], file = rel.getFileName().toString();
                if (!file.endsWith(".xml")) { Files.copy(f, dest); names.put(dir + " " + file.split("\\.")[0], rel.toString()); continue; }
                String text = Files.readString(f);
                Files.writeString(dest, fix(text));
                // An XML file outside values defines one resource named after the file, like any
                // non-XML file.
                if (!dir.equals("values")) { names.put(dir + " " + file.split("\\.")[0], rel.toString()); continue; }
                // Names are matched on the original text, not on the fixed copy written above.
                for (Matcher m = value.matcher(text); m.find(); )
                    names.put(m.group(1).replaceFirst(".*-array", "array") + " " + m.group(2).replace('.', '_'), rel.toString());
            }
        }
        return names;
    }

    /** Makes aapt2-era XML readable to aapt v1 on API 29: no unknown android: attributes, no <id> tags. */
    static String fix(String xml) {
        // aapt v1 does not read <id> tags, so they are rewritten as <item type="id" name=…>.
        xml = xml.replace("<id name=", "<item type=\"id\" name=");
        // The three patterns match an android:x="…" attribute, a style <item
        // name="android:x">…</item>, and a styleable <attr name="android:x"/>. Each match is
        // removed unless x is in knownAttrs. The xmlns:android declaration does not match, because
        // "xmlns:" stands between the whitespace and "android:".
        for (String p : List.of("\\s+android:(\\w+)=\"[^\"]*\"", "\\s*<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>", "\\s*<attr name=\"android:(\\w+)\"\\s*/>")) {
            Matcher m = Pattern.compile(p).matcher(xml);
            // quoteReplacement keeps a kept match literal, so a $ or \ inside it is not read as a
            // group reference.
            xml = m.replaceAll(r -> knownAttrs.contains(r.group(1)) ? Matcher.quoteReplacement(r.group()) : "");
        }
        return xml;
    }

    /** Adds a manifest element unless one with its tag and android:name exists; then merges their children alike. */
    static void mergeInto(Document doc, Element parent, Element e) {
        // An element without android:name gets "", so elements of the same tag without a name
        // merge with each other, for example intent-filters under the same activity.
        String key = e.getAttributeNS(ANDROID, "name");
        for (Element c : children(parent))
            if (c.getTagName().equals(e.getTagName()) && c.getAttributeNS(ANDROID, "name").equals(key)) {
                // When an element already exists, it is not replaced; only its children are
                // merged, recursively and by the same rule.
                for (Element sub : children(e)) mergeInto(doc, c, sub);
                return;
            }
        // The element belongs to the library's Document, so it must be imported, deeply, before it
        // can be appended.
        parent.appendChild(doc.importNode(e, true));
    }

    static void dropTools(Element e) {
        NamedNodeMap attrs = e.getAttributes();
        // The loop runs backwards because removing an attribute shrinks the live NamedNodeMap and
        // shifts later indexes.
        for (int i = attrs.getLength() - 1; i >= 0; i--) {
            Attr a = (Attr) attrs.item(i);
            // The value test catches xmlns:tools, whose own namespace is the xmlns namespace while
            // its value is the tools URI.
            if (TOOLS.equals(a.getNamespaceURI()) || TOOLS.equals(a.getValue())) e.removeAttributeNode(a);
        }
        for (Element c : children(e)) dropTools(c);
    }

    static List<Element> children(Element e) {
        List<Element> list = new ArrayList<>();
        // Only Element nodes are collected, skipping text and comments. The list is a copy, so
        // appending to the DOM afterwards does not change it.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element c) list.add(c);
        return list;
    }

    static Element child(Element e, String tag) {
        // Throws NoSuchElementException when no child has the tag.
        return children(e).stream().filter(c -> c.getTagName().equals(tag)).findFirst().orElseThrow();
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getAttributeNS and getNamespaceURI in mergeInto and
        // dropTools.
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static String serialize(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static String run(List<String> cmd) throws Exception {
        // stderr is merged into stdout, so a failure message carries both streams.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read to the end before waitFor, so a child that fills its pipe cannot
        // block.
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", cmd) + " failed:\n" + output);
        return output;
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order places every child path before its parent, so each directory is
            // already empty when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }
}
