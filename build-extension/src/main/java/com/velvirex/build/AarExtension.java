/*
 * Teaches plain Maven to consume Android libraries by rewiring the repository session once, when
 * the session starts. The `aar` dependency type is registered to resolve with a `jar` extension.
 * Version conflicts go through a resolver whose HighestVersion picks the winner. AarReader is
 * installed in front of the existing workspace reader. When a classifier-less jar is requested, no
 * earlier reader has it, and its local POM declares aar packaging, AarReader resolves the `.aar`.
 * It then has `unpack` extract it under `.aar/<group>/<artifact>/<version>` in the local
 * repository and returns the merged `classes-all.jar` from that folder.
 */
package com.velvirex.build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.maven.AbstractMavenLifecycleParticipant;
import org.apache.maven.RepositoryUtils;
import org.apache.maven.execution.MavenSession;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.ArtifactType;
import org.eclipse.aether.artifact.ArtifactTypeRegistry;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.artifact.DefaultArtifactType;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.WorkspaceReader;
import org.eclipse.aether.repository.WorkspaceRepository;
import org.eclipse.aether.resolution.ArtifactRequest;
import org.eclipse.aether.util.graph.transformer.ChainedDependencyGraphTransformer;
import org.eclipse.aether.util.graph.transformer.ConflictResolver;
import org.eclipse.aether.util.graph.transformer.JavaDependencyContextRefiner;
import org.eclipse.aether.util.graph.transformer.JavaScopeDeriver;
import org.eclipse.aether.util.graph.transformer.JavaScopeSelector;
import org.eclipse.aether.util.graph.transformer.SimpleOptionalitySelector;

/**
 * Build-time Maven core extension (loaded through .mvn/extensions.xml): lets plain Maven put Android
 * libraries (AARs) on the class path.
 * <ol>
 * <li>dependency type {@code aar} resolves as a {@code jar} on the class path, so dependency management
 * keys match for the whole graph;</li>
 * <li>version conflicts are settled the Gradle way: the highest version wins, exact ranges do not fail;</li>
 * <li>a jar asked for whose POM says packaging {@code aar} is served from the unpacked AAR: its
 * {@code classes.jar} (merged with {@code libs/*.jar}); {@code res/}, {@code R.txt} and the manifest stay
 * beside it in {@code <local repository>/.aar/...} for the resource step.</li>
 * </ol>
 */
@Named("aar")
@Singleton
public class AarExtension extends AbstractMavenLifecycleParticipant {

    /**
     * Filled by the container; used both to build the remote repository list and, inside
     * AarReader, to resolve the `.aar` file.
     */
    @Inject
    private RepositorySystem system;

    @Override
    public void afterSessionStart(MavenSession session) {
        // The cast assumes Maven hands out a DefaultRepositorySystemSession, since only that type
        // has the setters used below; any other session type fails here with ClassCastException.
        DefaultRepositorySystemSession repo = (DefaultRepositorySystemSession) session.getRepositorySession();
        // The previous registry is kept so every type id other than `aar` still resolves exactly
        // as before.
        ArtifactTypeRegistry types = repo.getArtifactTypeRegistry();
        // Id `aar`, file extension `jar`, empty classifier, language `java`: an `aar` dependency
        // asks for the same file as a plain jar, which AarReader then intercepts.
        ArtifactType aar = new DefaultArtifactType("aar", "jar", "", "java");
        // The lambda is the whole registry, since ArtifactTypeRegistry has the single `get`
        // method.
        repo.setArtifactTypeRegistry(id -> "aar".equals(id) ? aar : types.get(id));
        // This replaces whatever transformer Maven had configured. Conflicts are settled first,
        // with HighestVersion choosing among versions, and scopes are then refined by the context
        // refiner.
        repo.setDependencyGraphTransformer(new ChainedDependencyGraphTransformer(
                new ConflictResolver(new HighestVersion(), new JavaScopeSelector(),
                        new SimpleOptionalitySelector(), new JavaScopeDeriver()),
                new JavaDependencyContextRefiner()));
        // `newResolutionRepositories` applies the session's mirror, proxy and authentication
        // settings to the request's remotes, so the later `.aar` download goes where normal
        // resolution would.
        List<RemoteRepository> remotes = system.newResolutionRepositories(repo,
                RepositoryUtils.toRepos(session.getRequest().getRemoteRepositories()));
        // The old reader becomes `next`, so artifacts it can serve (for example reactor modules)
        // are still found first.
        repo.setWorkspaceReader(new AarReader(repo, remotes, repo.getWorkspaceReader()));
    }

    /** Gradle's rule: the highest version in a conflict wins, whatever ranges say. */
    static class HighestVersion extends ConflictResolver.VersionSelector {
        /**
         * Walks the items once and keeps a running best. For 1.2 at depth 3 and 1.5 at depth 4,
         * 1.5 wins. For 1.5 at depth 2 and 1.5 at depth 4, depth 2 wins. At equal version and
         * depth, the earlier item stays. With no items, the winner set is null.
         */
        @Override
        public void selectVersion(ConflictResolver.ConflictContext context) {
            ConflictResolver.ConflictItem best = null;
            for (ConflictResolver.ConflictItem item : context.getItems()) {
                if (best == null) {
                    best = item;
                    continue;
                }
                int c = item.getNode().getVersion().compareTo(best.getNode().getVersion());
                if (c > 0 || (c == 0 && item.getDepth() < best.getDepth())) {
                    best = item;
                }
            }
            context.setWinner(best);
        }
    }

    /**
     * Non-static so it can reach the outer `system` field for resolution.
     */
    class AarReader implements WorkspaceReader {
        private final DefaultRepositorySystemSession session;
        private final List<RemoteRepository> remotes;
        private final WorkspaceReader next;
        private final WorkspaceRepository repository = new WorkspaceRepository("aar");
        /**
         * Coordinates currently being served; while a key is present, `busy.add` fails and a
         * nested request for the same artifact returns null instead of recursing.
         */
        private final Set<String> busy = new HashSet<>();

        AarReader(DefaultRepositorySystemSession session, List<RemoteRepository> remotes, WorkspaceReader next) {
            this.session = session;
            this.remotes = remotes;
            this.next = next;
        }

        @Override
        public WorkspaceRepository getRepository() {
            return repository;
        }

        @Override
        public File findArtifact(Artifact artifact) {
            // Delegating first means this reader only fills gaps left by the previous one.
            File found = next == null ? null : next.findArtifact(artifact);
            // Only a classifier-less `jar` nobody else found is considered; sources, javadoc, poms
            // and `.aar` requests return the delegate's answer, possibly null.
            if (found != null || !"jar".equals(artifact.getExtension()) || !artifact.getClassifier().isEmpty()) {
                return found;
            }
            // The POM path comes from the local repository manager's layout, so this works only
            // once the POM is already in the local repository; a missing POM yields null.
            File base = session.getLocalRepository().getBasedir();
            File pom = new File(base, session.getLocalRepositoryManager().getPathForLocalArtifact(
                    new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "", "pom", artifact.getVersion())));
            String key = artifact.toString();
            try {
                // The POM is read as text and searched for the exact tag string; whitespace inside
                // the tag or any other packaging returns null and leaves the jar to normal
                // resolution.
                if (!pom.isFile() || !Files.readString(pom.toPath()).contains("<packaging>aar</packaging>")
                        || !busy.add(key)) {
                    return null;
                }
                // Unpack target, one folder per group, artifact and version under the local
                // repository base.
                File dir = new File(base, ".aar/" + artifact.getGroupId() + "/" + artifact.getArtifactId() + "/" + artifact.getVersion());
                File jar = new File(dir, "classes-all.jar");
                // A present `classes-all.jar` is taken as a finished unpack, because `unpack`
                // writes it last by atomic move; otherwise the `.aar` is resolved (downloaded if
                // needed) and unpacked.
                if (!jar.isFile()) {
                    File aar = system.resolveArtifact(session, new ArtifactRequest(
                            new DefaultArtifact(artifact.getGroupId(), artifact.getArtifactId(), "", "aar",
                                    artifact.getVersion()), remotes, null)).getArtifact().getFile();
                    unpack(aar, dir);
                }
                return jar;
            } catch (Exception e) {
                // Resolution, I/O and parse failures all surface as one IllegalStateException
                // naming the coordinates, so the build stops instead of silently missing classes.
                throw new IllegalStateException("Cannot use the Android library " + key + ": " + e, e);
            } finally {
                // Runs on every exit from the try, including the early null returns.
                busy.remove(key);
            }
        }

        @Override
        public List<String> findVersions(Artifact artifact) {
            // This reader adds no versions of its own; only the delegate's are reported, or none
            // without one.
            return next == null ? Collections.emptyList() : next.findVersions(artifact);
        }
    }

    /** Unpacks an AAR into dir and writes classes-all.jar: classes.jar and libs/*.jar merged (empty if none). */
    static void unpack(File aar, File dir) throws IOException {
        List<File> jars = new ArrayList<>();
        try (ZipFile zip = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                File out = new File(dir, e.getName());
                // Directory entries are skipped because parents are created per file. Entries
                // whose normalized path does not start with `dir` are not written.
                if (e.isDirectory() || !out.toPath().normalize().startsWith(dir.toPath())) {
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(e)) {
                    // REPLACE_EXISTING lets a rerun overwrite files left by an earlier unpack that
                    // never reached the final move.
                    Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                if (e.getName().equals("classes.jar") || (e.getName().startsWith("libs/") && e.getName().endsWith(".jar"))) {
                    jars.add(out);
                }
            }
        }
        // Written under a temporary name and moved at the end, so `classes-all.jar` exists only
        // once complete.
        File tmp = new File(dir, "classes-all.jar.tmp");
        // Pre-seeding the set with the manifest name drops every inner jar's manifest in favour of
        // the one written below.
        Set<String> seen = new HashSet<>(Set.of("META-INF/MANIFEST.MF"));
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            out.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            // A minimal manifest; an AAR with no jars still yields a valid jar containing only it.
            out.write("Manifest-Version: 1.0\n".getBytes());
            for (File jar : jars) {
                try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar.toPath()))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        // The first jar to provide a name wins; later duplicates and directory
                        // entries are dropped.
                        if (!e.isDirectory() && seen.add(e.getName())) {
                            out.putNextEntry(new ZipEntry(e.getName()));
                            in.transferTo(out);
                        }
                    }
                }
            }
        }
        // Replaces any existing `classes-all.jar` only after the merged stream has been closed.
        Files.move(tmp.toPath(), new File(dir, "classes-all.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
