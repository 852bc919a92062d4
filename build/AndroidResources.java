// Build step (run by maven-antrun-plugin in generate-sources): unpacks the AAR dependencies
// copied to target/aars, puts their classes into target/classes, adapts their resources for
// Debian's aapt (v1), links R classes and target/android/resources.ap_, and writes the
// test_config.properties through which Robolectric finds the manifest and resources.
// Args: project dir, framework-res.apk.

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AndroidResources {
    /**
     * Left out of --extra-packages and written as android_custom_package.
     */
    private static final String APP_PACKAGE = "pl.elmenex.bit";

    public static void main(String[] args) throws Exception {
        // Made absolute, so the paths handed to aapt and written into the properties file hold
        // from any working directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path work = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path gen = target.resolve("generated-sources/r");
        Path apk = target.resolve("android/resources.ap_");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");

        // Wiped so that AARs removed since the last run leave nothing behind; target/classes is
        // only created, never cleared.
        deleteTree(work);
        deleteTree(gen);
        Files.createDirectories(work);
        Files.createDirectories(classes);
        Files.createDirectories(gen);
        Files.createDirectories(apk.getParent());

        List<String> resDirs = new ArrayList<>();
        // Drops duplicate packages but keeps the AAR order, so the aapt command line is the same
        // between runs.
        Set<String> packages = new LinkedHashSet<>();
        List<Path> aarFiles;
        try (Stream<Path> s = Files.list(aars)) {
            // Sorting fixes which library wins when two of them unpack the same class or resource
            // name.
            aarFiles = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
        for (Path aar : aarFiles) {
            // Only a trailing .aar is cut: lib.aar gives lib as the name of its directory and of
            // its jetified copy.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            if (usesSupportLibraryOnly(aar)) {
                Path jetified = work.resolve(name + "-jetified.aar");
                // The rewritten copy goes into the wiped work directory and is unpacked in place
                // of the original.
                Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                        false, false, true, false, false, null)
                        .transform(Set.of(new FileMapping(aar.toFile(), jetified.toFile())), false);
                aar = jetified;
            }
            Path dir = work.resolve(name);
            unzip(aar, dir);
            Path classesJar = dir.resolve("classes.jar");
            // Classes go in loose beside the compiled code rather than as jars.
            if (Files.exists(classesJar)) unzip(classesJar, classes);
            Path libs = dir.resolve("libs");
            if (Files.isDirectory(libs)) {
                try (Stream<Path> s = Files.list(libs)) {
                    for (Path jar : s.filter(p -> p.toString().endsWith(".jar")).toList()) unzip(jar, classes);
                }
            }
            Path res = dir.resolve("res");
            // A res tree holding only empty directories is neither rewritten nor passed to aapt.
            if (Files.isDirectory(res) && hasFiles(res)) {
                fixResources(res);
                resDirs.add(res.toString());
            }
            Path libManifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(libManifest)) {
                // Takes the first package attribute in the raw text; package="androidx.core" makes
                // aapt also write androidx.core.R.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(libManifest));
                if (m.find() && !m.group(1).equals(APP_PACKAGE)) packages.add(m.group(1));
            }
        }

        // aapt lets the leftmost -S directory win, so src/main/res overrides every library and
        // earlier-sorted libraries override later ones; --auto-add-overlay admits resources that
        // only libraries define.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--no-version-vectors", "-M", manifest.toString(), "-I", frameworkRes,
                "-J", gen.toString(), "-F", apk.toString(), "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", packages));
        int code = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        // A failed link stops the build before the properties file is written.
        if (code != 0) throw new IllegalStateException("aapt failed with exit code " + code);

        // Robolectric reads com/android/tools/test_config.properties from the classpath, which
        // includes test-classes.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    // An AAR built on the old support library (classes name android/support/, never androidx/).
    private static boolean usesSupportLibraryOnly(Path aar) throws IOException {
        boolean support = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry entry = zip.getEntry("classes.jar");
            if (entry == null) return false;
            // ZipFile needs a file on disk, so the nested jar is copied out first.
            Path tmp = Files.createTempFile("classes", ".jar");
            try (InputStream in = zip.getInputStream(entry)) {
                Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            }
            try (ZipFile jar = new ZipFile(tmp.toFile())) {
                for (ZipEntry e : jar.stream().toList()) {
                    if (!e.getName().endsWith(".class")) continue;
                    // ISO-8859-1 maps each byte to exactly one char, so ASCII class names in the
                    // constant pool match with contains.
                    String text = new String(jar.getInputStream(e).readAllBytes(), StandardCharsets.ISO_8859_1);
                    // The first androidx/ reference ends the scan, so an AAR mixing both libraries
                    // is never jetified; an AAR naming neither library also gives false.
                    if (text.contains("androidx/")) return false;
                    if (text.contains("android/support/")) support = true;
                }
            } finally {
                // Also runs on the early return.
                Files.delete(tmp);
            }
        }
        return support;
    }

    // Values written for aapt2 that aapt v1 refuses.
    private static void fixResources(Path res) throws IOException {
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).toList();
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String fixed;
            if (f.getParent().getFileName().toString().startsWith("values")) {
                // E.g. <id name="x" /> becomes <item type="id" name="x"/>, and <attr
                // name="android:textColor" format="color"/> loses its format, as does the form
                // with format first; attrs outside the android namespace keep theirs.
                fixed = text.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>")
                        .replaceAll("(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", "$1")
                        .replaceAll("<attr format=\"[^\"]*\" (name=\"android:)", "<attr $1");
            } else {
                // E.g. "@id/title" becomes "@+id/title", which declares the id if nothing else
                // does.
                fixed = text.replace("\"@id/", "\"@+id/");
            }
            // Unchanged files keep their modification times.
            if (!fixed.equals(text)) Files.writeString(f, fixed);
        }
    }

    private static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) {
            // A res/values directory with no files inside gives false.
            return s.anyMatch(Files::isRegularFile);
        }
    }

    private static void unzip(Path zipFile, Path into) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                String n = e.getName();
                // Module descriptors and jar signatures are skipped: merged into one directory,
                // each would describe only its own jar.
                if (n.equals("module-info.class") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path out = into.resolve(n).normalize();
                // An entry such as ../x normalizes to a path outside into and is skipped.
                if (!out.startsWith(into)) continue;
                if (e.isDirectory()) {
                    Files.createDirectories(out);
                } else {
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        // A later archive's entry with the same name replaces the earlier one.
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    private static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts a/b before a, so contents are deleted before their directories,
            // and Files.delete needs those directories empty.
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }
}
