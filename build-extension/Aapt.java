/*
 * Compiles the app's and the unpacked libraries' resources into one resource package and R sources
 * with aapt1. main first fills frameworkAttrs from the framework dump. rewriteLibrary,
 * rewriteValues and dropUnknownAttributes consult that set while copying each library into its own
 * folder under target/aapt, and rewriteValues records in dropped each android attr it cuts from a
 * styleable. writePublic then pins ids from the committed R files, aapt package runs once over all
 * folders, and putBackDropped patches the cut attrs back into the generated arrays. Both static
 * collections are shared state, so these steps only work in this order within one run.
 */
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Build step (run by exec-maven-plugin in generate-sources, as a single-file Java program): compiles the
 * app's and the Android libraries' resources with Debian's aapt (Android 10's aapt1) and hands the result to
 * Robolectric the way Android's Gradle plugin does.
 * <p>
 * Usage: java Aapt.java BASEDIR TARGETDIR TEST_CLASSPATH
 * <ul>
 * <li>library resources come from the AARs unpacked by AarExtension (the folder of each classes-all.jar),
 * rewritten where aapt1 cannot read what AGP/aapt2 made;</li>
 * <li>the R.java files under src/main/r-ids (from the original build) become a public.xml, so every resource
 * they name that exists keeps its numeric id (not anim and attr: aapt1 needs attr as type 1);</li>
 * <li>R classes go to target/generated-sources/r for the app and every library package with an R.txt;</li>
 * <li>com/android/tools/test_config.properties is written into target/test-classes.</li>
 * </ul>
 */
public class Aapt {
    /**
     * Used twice: aapt dump lists its attrs for frameworkAttrs, and aapt package includes it with
     * -I so framework references resolve.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * The leading whitespace is part of the match, so removing an attribute also removes the space
     * before it; only names made of letters match.
     */
    static final Pattern ANDROID_ATTR = Pattern.compile("\\s+android:([A-Za-z]+)=\"[^\"]*\"");
    /**
     * Matches an android attr reference in a styleable that is self-closing or has only whitespace
     * as its body; one with enum or flag children does not match and so is never dropped.
     */
    static final Pattern STYLEABLE_ATTR = Pattern.compile("<attr name=\"android:([A-Za-z]+)\"[^>]*?(/>|>\\s*</attr>)");
    /**
     * Matches a style item for an android attr whose value holds no markup, self-closing or not.
     */
    static final Pattern STYLE_ITEM = Pattern.compile("<item name=\"android:([A-Za-z]+)\"[^>]*?(/>|>[^<]*</item>)");
    /**
     * Group 1 is the macro name, group 2 its raw value, which is trimmed when stored.
     */
    static final Pattern MACRO = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
    /**
     * Group 1 is the element, group 2 its name value. The optional group lets other attributes
     * come first, but only after whitespace, so a prefixed android:name does not count.
     */
    static final Pattern NAMED = Pattern.compile("<(\\w+)\\s+(?:[^>]*?\\s)?name=\"([^\"]+)\"([^>]*)>");

    /**
     * Must be filled before any library is rewritten: with an empty set every android attribute
     * looks unknown and is dropped.
     */
    static Set<String> frameworkAttrs = new TreeSet<>();
    /** styleable name -> android attrs dropped from it, to be put back into the generated R classes */
    static Map<String, Set<String>> dropped = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        // args[2], the classpath to scan, is read only later.
        Path base = Path.of(args[0]), target = Path.of(args[1]);
        Path work = target.resolve("aapt"), gen = target.resolve("generated-sources/r");
        // Both output folders are cleared first. copy and rewriteLibrary use Files.copy without
        // replace, which fails on a file left from an earlier run, and stale R classes would
        // otherwise remain.
        delete(work);
        delete(gen);
        Files.createDirectories(gen);
        // run throws if the dump exits non-zero, so a missing framework package stops the build
        // here.
        for (String line : run(List.of("aapt", "dump", "resources", FRAMEWORK)).split("\n")) {
            // Only attr spec lines with exactly this flags value are taken; group 1 is the name
            // after android:attr/.
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x40000000").matcher(line);
            if (m.find()) {
                frameworkAttrs.add(m.group(1));
            }
        }
        // --non-constant-id makes R fields non-final, and the optional final in putBackDropped's
        // patterns allows for that. --auto-add-overlay lets later -S folders add resources the
        // earlier ones lack.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "--non-constant-id", "--no-version-vectors", "-M", base.resolve("src/main/AndroidManifest.xml").toString()));
        Path app = work.resolve("app/res");
        // The app's res is copied rather than used in place because writePublic adds
        // values/public.xml to it. copy creates the folder even when src/main/res is missing.
        copy(base.resolve("src/main/res"), app);
        command.addAll(List.of("-S", app.toString()));
        // Insertion-ordered and free of duplicates, so --extra-packages names each package once,
        // in classpath order.
        Set<String> packages = new LinkedHashSet<>();
        // Stays null when no entry starts with android-all; putBackDropped opens it only when
        // something was dropped.
        String androidAll = null;
        // Numbers the library copies: the first goes to lib0/res, the next to lib1/res.
        int n = 0;
        for (String entry : args[2].split(File.pathSeparator)) {
            Path jar = Path.of(entry);
            // Checked before the filter below, so the android-all jar is remembered even though it
            // is then skipped as a library.
            if (jar.getFileName().toString().startsWith("android-all")) {
                androidAll = entry;
            }
            Path lib = jar.getParent();
            // Only a classes-all.jar counts, and only if its folder has a res folder or an R.txt.
            // The && binds tighter than ||, so either one is enough.
            if (!jar.getFileName().toString().equals("classes-all.jar") || !Files.isDirectory(lib.resolve("res"))
                    && !Files.isRegularFile(lib.resolve("R.txt"))) {
                continue;
            }
            Path res = work.resolve("lib" + (n++) + "/res");
            rewriteLibrary(lib, res);
            command.addAll(List.of("-S", res.toString()));
            Path rtxt = lib.resolve("R.txt");
            // Takes the first package attribute in the library's manifest.
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(lib.resolve("AndroidManifest.xml")));
            // A library gets its own R class only if its R.txt exists, is not empty and a package
            // was found. Libraries without one still contribute resources.
            if (Files.isRegularFile(rtxt) && Files.size(rtxt) > 0 && pkg.find()) {
                packages.add(pkg.group(1));
            }
        }
        // Must follow every library rewrite. writePublic walks the whole work folder to learn
        // which resources exist, and it writes public.xml into the app copy before aapt reads it.
        writePublic(base.resolve("src/main/r-ids"), app, work);
        Path apk = work.resolve("resources.ap_");
        // -m makes -J place each R.java under its package folders; -F names the resource package
        // that the test config points to.
        command.addAll(List.of("-I", FRAMEWORK, "-F", apk.toString(), "-J", gen.toString(), "-m"));
        if (!packages.isEmpty()) {
            // Colon-separated: packages a.b and c.d give a.b:c.d.
            command.addAll(List.of("--extra-packages", String.join(":", packages)));
        }
        // Throws with aapt's output if packaging fails, so no test config is written.
        run(command);
        putBackDropped(gen, androidAll);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        // Paths are absolute under BASEDIR and TARGETDIR. The resource package is the one aapt
        // just wrote, and the custom package is fixed here rather than read from the manifest.
        Files.writeString(config, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_merged_assets=" + base.resolve("src/main/assets") + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=com.velvirex.servicemanapp\n");
    }

    /** Copies one library's res to out, in a form aapt1 reads. */
    static void rewriteLibrary(Path lib, Path out) throws IOException {
        Path res = lib.resolve("res");
        // Gathered from every XML file of this library before any file is written, so a macro
        // defined in one file resolves in all the others.
        Map<String, String> macros = new HashMap<>();
        // Ids declared in the library's XML. It also stops aapt-ids.xml from declaring a name
        // twice.
        Set<String> declaredIds = new TreeSet<>();
        List<Path> files = new ArrayList<>();
        // A library with only an R.txt has no files here, but it still gets aapt-ids.xml below.
        if (Files.isDirectory(res)) {
            try (Stream<Path> walk = Files.walk(res)) {
                walk.filter(Files::isRegularFile).forEach(files::add);
            }
        }
        for (Path f : files) {
            if (f.getFileName().toString().endsWith(".xml")) {
                String text = Files.readString(f);
                Matcher m = MACRO.matcher(text);
                while (m.find()) {
                    macros.put(m.group(1), m.group(2).trim());
                }
                // Three alternatives: an item with type before name, an item with name before
                // type, or an id element. Each match sets exactly one group, hence the loop over
                // all three.
                Matcher id = Pattern.compile("<item[^>]*type=\"id\"[^>]*name=\"(\\w+)\"|<item[^>]*name=\"(\\w+)\"[^>]*type=\"id\"|<id name=\"(\\w+)\"").matcher(text);
                while (id.find()) {
                    for (int g = 1; g <= 3; g++) {
                        if (id.group(g) != null) {
                            declaredIds.add(id.group(g));
                        }
                    }
                }
            }
        }
        for (Path f : files) {
            String folder = f.getParent().getFileName().toString();
            Matcher v = Pattern.compile("-v(\\d+)").matcher(folder);
            // Folders qualified for API 30 and up are skipped: values-v31 and drawable-v30 are
            // left out, while values-v29 and layout are copied.
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) {
                continue;
            }
            // The path relative to res is kept, so qualifier folders survive in the copy.
            Path to = out.resolve(res.relativize(f).toString());
            Files.createDirectories(to.getParent());
            if (!f.getFileName().toString().endsWith(".xml")) {
                Files.copy(f, to);
                continue;
            }
            // Every XML file gets its macros inlined, only values folders get rewriteValues, and
            // every XML file then loses the android attributes the framework does not list.
            String text = inlineMacros(Files.readString(f), macros);
            if (folder.startsWith("values")) {
                text = rewriteValues(text);
            }
            Files.writeString(to, dropUnknownAttributes(text));
        }
        Path rtxt = lib.resolve("R.txt");
        if (Files.isRegularFile(rtxt)) {
            StringBuilder ids = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
            for (String line : Files.readAllLines(rtxt)) {
                String[] p = line.split(" ");
                // A line such as int id title 0x7f080001 splits into int, id, title and the value.
                // add returns false for an id that is already declared or already written, so each
                // id appears once.
                if (p.length >= 3 && p[1].equals("id") && declaredIds.add(p[2])) {
                    ids.append("  <item type=\"id\" name=\"").append(p[2]).append("\"/>\n");
                }
            }
            Files.createDirectories(out.resolve("values"));
            // Written even when no id is new, as an empty resources element. It also declares ids
            // that the library only creates with @+id, since those are not in declaredIds.
            Files.writeString(out.resolve("values/aapt-ids.xml"), ids.append("</resources>\n"));
        }
    }

    static String inlineMacros(String text, Map<String, String> macros) {
        // Definitions are cut first; their values are already in macros.
        text = MACRO.matcher(text).replaceAll("");
        // Up to five rounds let chained macros resolve: with a → @macro/b and b → @string/x,
        // @macro/a becomes @macro/b and then @string/x. An unknown name is left as it stands, so
        // the loop then runs all five rounds and stops.
        for (int i = 0; i < 5 && text.contains("@macro/"); i++) {
            Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(text);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                // quoteReplacement keeps $ and backslashes in a value literal.
                m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
            }
            text = m.appendTail(sb).toString();
        }
        return text;
    }

    static String rewriteValues(String text) {
        // Turns id elements, with or without a body, into id items; moves percentage dimens such
        // as 50% into dimen items; and strips format from android attr references on either side
        // of name.
        text = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                .replaceAll("<id name=\"([^\"]+)\"\\s*>([^<]*)</id>", "<item type=\"id\" name=\"$1\">$2</item>")
                .replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>")
                .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:")
                .replaceAll("(<attr name=\"android:\\w+\")\\s+format=\"[^\"]*\"", "$1");
        // android attributes that API 29's framework does not know
        StringBuilder sb = new StringBuilder();
        // (?s) lets a styleable span lines, and the lazy body ends at its own closing tag.
        Matcher styleable = Pattern.compile("(?s)<declare-styleable name=\"([^\"]+)\"[^>]*>.*?</declare-styleable>").matcher(text);
        while (styleable.find()) {
            String body = styleable.group();
            Matcher a = STYLEABLE_ATTR.matcher(body);
            StringBuilder kept = new StringBuilder();
            while (a.find()) {
                // An attr the framework does not list is cut and recorded under the styleable's
                // name. dropped spans all libraries, so styleables with the same name merge.
                if (!frameworkAttrs.contains(a.group(1))) {
                    dropped.computeIfAbsent(styleable.group(1), k -> new TreeSet<>()).add(a.group(1));
                    a.appendReplacement(kept, "");
                }
            }
            // Only removed attrs were replaced, so appendTail adds the rest of the body; quoting
            // keeps any $ in it literal.
            styleable.appendReplacement(sb, Matcher.quoteReplacement(a.appendTail(kept).toString()));
        }
        text = styleable.appendTail(sb).toString();
        Matcher item = STYLE_ITEM.matcher(text);
        StringBuilder out = new StringBuilder();
        // Items for unknown android attrs are removed from the whole file, not only from styles.
        // They are not recorded, since they add no R field.
        while (item.find()) {
            item.appendReplacement(out, frameworkAttrs.contains(item.group(1)) ? Matcher.quoteReplacement(item.group()) : "");
        }
        return item.appendTail(out).toString();
    }

    /**
     * Used on every copied XML file: an attribute such as android:foo="…" is removed with its
     * value when foo is not in frameworkAttrs.
     */
    static String dropUnknownAttributes(String text) {
        Matcher m = ANDROID_ATTR.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(sb, frameworkAttrs.contains(m.group(1)) ? Matcher.quoteReplacement(m.group()) : "");
        }
        return m.appendTail(sb).toString();
    }

    /** public.xml (and id declarations) for each resource named in the committed R.java files that exists. */
    static void writePublic(Path rIds, Path app, Path work) throws IOException {
        // Keys use R field spelling, with dots as underscores: a style Theme.App is found as
        // style/Theme_App and written under its real name.
        Map<String, String> existing = new HashMap<>(); // type/name_with_underscores -> real name
        // Walks the app copy and every library copy. public.xml does not exist yet, but each
        // library's aapt-ids.xml is read.
        try (Stream<Path> walk = Files.walk(work)) {
            for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
                String folder = f.getParent().getFileName().toString();
                // The folder's first segment is the type: drawable-hdpi gives drawable, and
                // values-v21 gives values.
                String type = folder.split("-")[0];
                if (!type.equals("values")) {
                    // Everything from the first dot is cut, so both icon.png and frame.9.png name
                    // a resource without extension.
                    String name = f.getFileName().toString().replaceAll("\\..*$", "");
                    existing.put(type + "/" + name, name);
                }
                if (f.getFileName().toString().endsWith(".xml")) {
                    String text = Files.readString(f);
                    Matcher m = NAMED.matcher(text);
                    while (m.find()) {
                        String t = m.group(1);
                        if (t.equals("item")) {
                            Matcher it = Pattern.compile("type=\"(\\w+)\"").matcher(m.group());
                            // An item takes its type attribute, or an empty type that no R class
                            // matches; any -array tag counts as array.
                            t = it.find() ? it.group(1) : "";
                        } else if (t.endsWith("-array")) {
                            t = "array";
                        }
                        existing.put(t + "/" + m.group(2).replace('.', '_'), m.group(2));
                    }
                    // An @+id in any XML file, layouts included, also makes the id exist.
                    Matcher id = Pattern.compile("@\\+id/(\\w+)").matcher(text);
                    while (id.find()) {
                        existing.put("id/" + id.group(1), id.group(1));
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        // Each type/name is pinned once, even when several committed R files list it.
        Set<String> done = new TreeSet<>();
        List<Path> rFiles = new ArrayList<>();
        if (Files.isDirectory(rIds)) {
            try (Stream<Path> walk = Files.walk(rIds)) {
                walk.filter(p -> p.getFileName().toString().equals("R.java")).forEach(rFiles::add);
            }
        }
        for (Path r : rFiles) {
            String type = null;
            for (String line : Files.readAllLines(r)) {
                // A class line sets the type for the field lines after it, and only decimal values
                // are read. styleable fields are skipped like anim and attr, as are names that no
                // copied folder provides.
                Matcher c = Pattern.compile("class (\\w+) \\{").matcher(line);
                Matcher f = Pattern.compile("public static int (\\w+) = (\\d+);").matcher(line);
                if (c.find()) {
                    type = c.group(1);
                } else if (type != null && f.find() && !type.equals("anim") && !type.equals("attr")
                        && !type.equals("styleable") && existing.containsKey(type + "/" + f.group(1))
                        && done.add(type + "/" + f.group(1))) {
                    String name = existing.get(type + "/" + f.group(1));
                    // The decimal value is written as eight hex digits: 2131230720 becomes
                    // 0x7f080000.
                    pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name,
                            Long.parseLong(f.group(2))));
                    if (type.equals("id")) {
                        // An id also gets its own item declaration next to its public entry.
                        pub.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                    }
                }
            }
        }
        Files.createDirectories(app.resolve("values"));
        // Goes into the app copy, the first -S folder.
        Files.writeString(app.resolve("values/public.xml"), pub.append("</resources>\n"));
    }

    /** Puts the android attributes dropped from styleables back into the generated R classes, with their real ids. */
    static void putBackDropped(Path gen, String androidAll) throws Exception {
        // With nothing dropped, the R files stay as aapt wrote them and the android-all jar is
        // never opened.
        if (dropped.isEmpty()) {
            return;
        }
        Map<String, Integer> ids = new HashMap<>();
        // The null parent makes android.R$attr come from this jar rather than from this program's
        // classpath; forName does not initialize the class.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(androidAll).toURI().toURL()}, null)) {
            Class<?> attr = Class.forName("android.R$attr", false, loader);
            for (Set<String> names : dropped.values()) {
                for (String name : names) {
                    try {
                        // Each static field of R$attr holds that attr's id. A name the jar lacks
                        // is left out.
                        ids.put(name, attr.getField(name).getInt(null));
                    } catch (NoSuchFieldException e) {
                        // not a platform attribute at all: stays out
                    }
                }
            }
        }
        List<Path> rFiles = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(gen)) {
            walk.filter(p -> p.getFileName().toString().equals("R.java")).forEach(rFiles::add);
        }
        for (Path r : rFiles) {
            String text = Files.readString(r);
            for (Map.Entry<String, Set<String>> e : dropped.entrySet()) {
                // R field names use underscores where the styleable name has dots.
                String s = e.getKey().replace('.', '_');
                // Finds the styleable's array, final or not. An R file without it is left alone
                // for this styleable.
                Matcher array = Pattern.compile("public static (?:final )?int\\[\\] " + s + " = \\{([^}]*)\\};").matcher(text);
                if (!array.find()) {
                    continue;
                }
                List<Integer> old = new ArrayList<>();
                for (String v : array.group(1).split(",")) {
                    if (!v.isBlank()) {
                        // Entries are hex literals; blanks from an empty array are skipped.
                        old.add(Integer.decode(v.trim().replace("0x", "#")).intValue());
                    }
                }
                List<Integer> all = new ArrayList<>(old);
                Map<String, Integer> added = new LinkedHashMap<>();
                for (String name : e.getValue()) {
                    // Only attrs the jar knows and that are not already in the array are added.
                    if (ids.containsKey(name) && !all.contains(ids.get(name))) {
                        all.add(ids.get(name));
                        // Index field for the added attr: styleable Foo and attr bar give
                        // Foo_android_bar.
                        added.put(s + "_android_" + name, ids.get(name));
                    }
                }
                // Kept in ascending unsigned id order, so an added attr can move older entries:
                // [5, 9] plus 7 becomes [5, 7, 9].
                all.sort(Integer::compareUnsigned);
                StringBuilder arr = new StringBuilder();
                for (int id : all) {
                    arr.append(arr.length() == 0 ? "" : ", ").append(String.format("0x%08x", id));
                }
                int regionEnd = text.indexOf("int[] ", array.end());
                // The index fields run from the array to the line of the next int[] field. After
                // the last array, the region ends at the start of the class's closing brace line.
                regionEnd = regionEnd < 0 ? text.indexOf("\n    }", array.end()) + 1 : text.lastIndexOf('\n', regionEnd) + 1;
                Matcher idx = Pattern.compile("public static (?:final )?int (" + s + "_\\w+) = (\\d+);")
                        .matcher(text.substring(array.end(), regionEnd));
                StringBuilder region = new StringBuilder();
                while (idx.find()) {
                    int i = Integer.parseInt(idx.group(2));
                    // Each old index moves to where its id now sits: with [5, 9] becoming [5, 7,
                    // 9], the index of 9 goes from 1 to 2. Indices past the old array keep their
                    // value, and every rewritten field loses final.
                    idx.appendReplacement(region, "public static int " + idx.group(1) + " = "
                            + (i < old.size() ? all.indexOf(old.get(i)) : i) + ";");
                }
                idx.appendTail(region);
                // Added fields go at the end of the region; the trailing newline and indent
                // restore the layout of the line that follows.
                for (Map.Entry<String, Integer> a : added.entrySet()) {
                    region.append("    public static int ").append(a.getKey()).append(" = ")
                            .append(all.indexOf(a.getValue())).append(";\n    ");
                }
                // Rebuilds the text from the part up to the opening brace, the new entries, the
                // closing brace, the patched region and the rest. The next styleable is searched
                // in this new text.
                StringBuilder sb = new StringBuilder(text.substring(0, array.start(1))).append(" ").append(arr)
                        .append(" ").append(text, array.end(1), array.end()).append(region).append(text.substring(regionEnd));
                text = sb.toString();
            }
            Files.writeString(r, text);
        }
    }

    static void copy(Path from, Path to) throws IOException {
        // The target is created even when from is missing, so later steps always find it.
        // Files.copy fails if a target file already exists.
        Files.createDirectories(to);
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path f : (Iterable<Path>) walk::iterator) {
                Path t = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(t);
                } else {
                    Files.copy(f, t);
                }
            }
        }
    }

    static void delete(Path p) throws IOException {
        if (Files.exists(p)) {
            try (Stream<Path> walk = Files.walk(p)) {
                // A child's path sorts after its parent's, so reverse order deletes each folder's
                // contents before the folder itself.
                walk.sorted((a, b) -> b.compareTo(a)).forEach(f -> f.toFile().delete());
            }
        }
    }

    static String run(List<String> command) throws IOException, InterruptedException {
        // stderr is merged into the same stream, which is read fully before waiting so that a full
        // pipe cannot stall the process.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            // The message names the first two words, such as aapt package, followed by the tool's
            // output.
            throw new IllegalStateException(String.join(" ", command.subList(0, 2)) + " failed:\n" + out);
        }
        return out;
    }
}
