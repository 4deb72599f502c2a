/*
 * Checks the Kubernetes panel's rules against fixed inputs. The first tests cover which names and
 * arguments KubectlCommands accepts, the argument lists it builds, and how KubeErrors sorts
 * kubectl's error output into kinds. Others check how pod status, health, ages and table rows come
 * from JSON, and how protected and read-only contexts are matched. The last two check that
 * CliKubeService keeps listings until they expire, and how Kubectl ends slow, cancelled or missing
 * commands. Every age is measured from the fixed instant NOW, so results are the same on each run.
 */
package dev.brivezo.plugin.core.panel.k8s;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.brivezo.plugin.core.panel.k8s.KubeException.Kind;
import dev.brivezo.plugin.core.panel.k8s.KubeObject.Health;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

class K8sRulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Fixed reference time for every age: a creation time of 08:59:15 gives "45s".
     */
    private static final Instant NOW = Instant.parse("2025-06-02T09:00:00Z");

    /** JSON written with single quotes. */
    private static JsonNode json(String text) {
        // Every single quote becomes a double quote, so the test JSON cannot contain a literal
        // apostrophe.
        return MAPPER.readTree(text.replace('\'', '"'));
    }

    private static void refused(Executable command) {
        // Only IllegalArgumentException counts as a refusal; any other exception, or none, fails
        // the test.
        assertThrows(IllegalArgumentException.class, command);
    }

    @Test
    void kubectlCommandsRefuseWhatIsNotAName() {
        // 253 characters pass and 254 are refused, pinning the length limit from both sides; the
        // bad names add uppercase, a leading or trailing hyphen, a space, empty and null.
        assertEquals("a".repeat(253), KubectlCommands.name("a".repeat(253)));
        for (String bad : new String[] {"Web", "-a", "a-", "a b", "", null, "a".repeat(254)}) {
            refused(() -> KubectlCommands.name(bad));
        }
        // The context goes into a single --context= element with its space kept, because the
        // result is an argument list and not a shell line; blank and multi-line contexts are
        // refused.
        assertEquals(List.of("--context=my ctx", "get", "namespaces", "-o", "json"),
                KubectlCommands.namespaces("my ctx"));
        refused(() -> KubectlCommands.namespaces(" "));
        refused(() -> KubectlCommands.namespaces("a\nb"));
        // The namespace is checked like a name, so the uppercase "Shop" is refused.
        refused(() -> KubectlCommands.list("dev", "Shop", K8sKind.PODS));
        // A pod name holding a comma and an equals sign is refused like any other bad name.
        refused(() -> KubectlCommands.podEvents("dev", "shop", "x,involvedObject.name=y"));
        // A negative replica count is refused, daemonsets cannot be scaled and pods cannot be
        // rollout-restarted, while zero replicas is accepted below.
        refused(() -> KubectlCommands.scale("dev", "shop", K8sKind.DEPLOYMENTS, "web", -1));
        refused(() -> KubectlCommands.scale("dev", "shop", K8sKind.DAEMONSETS, "agent", 1));
        refused(() -> KubectlCommands.rolloutRestart("dev", "shop", K8sKind.PODS, "web"));
        // The target is written as kind/name, here deployments/web, after the context and
        // namespace flags.
        assertEquals(List.of("--context=dev", "--namespace=shop", "scale", "deployments/web", "--replicas=0"),
                KubectlCommands.scale("dev", "shop", K8sKind.DEPLOYMENTS, "web", 0));
        // Data keys accept uppercase, underscore and dot but refuse a slash.
        assertEquals("MY_key.1", KubectlCommands.dataKey("MY_key.1"));
        refused(() -> KubectlCommands.dataKey("a/b"));
        // The boolean alone decides whether --previous is added.
        assertTrue(KubectlCommands.logs("dev", "shop", "p", "c", true, 5).contains("--previous"));
        assertFalse(KubectlCommands.logs("dev", "shop", "p", "c", false, 5).contains("--previous"));
    }

    @Test
    void kubeErrorsClassifyKubectlStderr() {
        Map<String, Kind> cases = Map.of(
                "Error from server (Forbidden): namespaces is forbidden: User \"u\" cannot list", Kind.FORBIDDEN,
                "Error from server (NotFound): pods \"x\" not found", Kind.NOT_FOUND,
                "Error from server (Conflict): the object has been modified", Kind.CONFLICT,
                "error: You must be logged in to the server (Unauthorized)", Kind.UNAUTHORIZED,
                "Unable to connect to the server: dial tcp: i/o timeout", Kind.UNREACHABLE,
                "error: context \"x\" does not exist", Kind.COMMAND_FAILED);
        // Each stderr text is passed as the failure message, so a failing case names itself; the
        // last case matches none of the server errors and is expected as COMMAND_FAILED.
        cases.forEach((stderr, kind) -> assertEquals(kind, KubeErrors.classify(stderr, 1).kind(), stderr));

        // The leading "error: " and the trailing newline are removed from the message.
        assertEquals("context \"x\" does not exist",
                KubeErrors.classify("error: context \"x\" does not exist\n", 1).getMessage());
        // Blank stderr gives a message built from the exit code instead.
        assertEquals("kubectl exited with code 3 and printed no error.", KubeErrors.classify(" ", 3).getMessage());
        // Long output is cut: 5,000 characters of stderr leave a 2,003-character message.
        assertEquals(2_003, KubeErrors.classify("x".repeat(5_000), 1).getMessage().length());

        // userMessage puts a blank line, in platform line separators, between the kind's heading
        // and the detail; CANCELLED shows only its heading.
        String line = System.lineSeparator();
        assertEquals("Not found." + line + line + "pods \"x\" not found",
                new KubeException(Kind.NOT_FOUND, "pods \"x\" not found").userMessage());
        assertEquals("Cancelled.", new KubeException(Kind.CANCELLED, "detail").userMessage());
    }

    @Test
    void podStatusFollowsInitAndContainerStates() {
        // Worked example: three init containers declared, the first terminated with code 0 and the
        // second waiting on PodInitializing, reads "Init:1/3". Other waiting reasons show as
        // "Init:<reason>" and a nonzero exit as "Init:ExitCode:<code>". A crash-looping main
        // container overrides Running, a Completed one does not, and a bare signal shows as
        // "Signal:9". A deletion timestamp gives Terminating unless the reason is NodeLost, and an
        // empty pod is Unknown.
        Map<String, String> cases = Map.of(
                "{'spec':{'initContainers':[{},{},{}]},'status':{'phase':'Pending','initContainerStatuses':"
                        + "[{'state':{'terminated':{'exitCode':0}}},{'state':{'waiting':{'reason':'PodInitializing'}}}]}}",
                "Init:1/3",
                "{'status':{'initContainerStatuses':[{'state':{'waiting':{'reason':'CrashLoopBackOff'}}}]}}",
                "Init:CrashLoopBackOff",
                "{'status':{'initContainerStatuses':[{'state':{'terminated':{'exitCode':2}}}]}}", "Init:ExitCode:2",
                "{'status':{'phase':'Running','containerStatuses':[{'ready':true,'state':{'running':{}}},"
                        + "{'state':{'waiting':{'reason':'CrashLoopBackOff'}}}]}}", "CrashLoopBackOff",
                "{'status':{'phase':'Running','containerStatuses':[{'ready':true,'state':{'running':{}}},"
                        + "{'state':{'terminated':{'reason':'Completed'}}}]}}", "Running",
                "{'status':{'containerStatuses':[{'state':{'terminated':{'signal':9}}}]}}", "Signal:9",
                "{'metadata':{'deletionTimestamp':'x'},'status':{'phase':'Running'}}", "Terminating",
                "{'metadata':{'deletionTimestamp':'x'},'status':{'reason':'NodeLost'}}", "Unknown",
                "{}", "Unknown");
        cases.forEach((pod, status) -> assertEquals(status, PodStatus.of(json(pod)), pod));

        // Completed is healthy, init progress and ContainerCreating wait, and init errors and
        // image pull back-off fail.
        assertEquals(Health.HEALTHY, PodStatus.health("Completed"));
        assertEquals(Health.WAITING, PodStatus.health("Init:0/2"));
        assertEquals(Health.WAITING, PodStatus.health("ContainerCreating"));
        assertEquals(Health.FAILING, PodStatus.health("Init:Error"));
        assertEquals(Health.FAILING, PodStatus.health("ImagePullBackOff"));
    }

    @Test
    void agesSwitchUnitsAtTwiceTheNext() {
        // 08:59:15 to 09:00:00 is 45s; a time after NOW clamps to "0s", and unparsable or empty
        // text gives "-".
        assertEquals("45s", Ages.since("2025-06-02T08:59:15Z", NOW));
        assertEquals("0s", Ages.since("2025-06-02T10:00:00Z", NOW));
        assertEquals("-", Ages.since("yesterday", NOW));
        assertEquals("-", Ages.since("", NOW));
        // A unit changes only at twice the next one: 119s stays seconds and 120s is 2m, 119m stays
        // minutes, 90,000s is 25h because it is under 48h, and 48h is 2d.
        assertEquals("119s", Ages.format(Duration.ofSeconds(119)));
        assertEquals("2m", Ages.format(Duration.ofSeconds(120)));
        assertEquals("119m", Ages.format(Duration.ofMinutes(119)));
        assertEquals("25h", Ages.format(Duration.ofSeconds(90_000)));
        assertEquals("2d", Ages.format(Duration.ofHours(48)));
    }

    @Test
    void protectedContextsMatchWholeNamesByGlob() {
        // The second argument is a comma list of read-only globs, and the blank entry between
        // commas matches nothing, as the empty-name check shows. Matching ignores case and covers
        // the whole name: "?" takes exactly one character, so ro-12 fails, and the dot is literal,
        // so teamxa fails. A read-only context also counts as protected, and null is never
        // protected.
        ProtectedContexts contexts = new ProtectedContexts(ProtectedContexts.DEFAULT_PROTECTED, "ro-?, ,team.a");
        assertTrue(contexts.isProtected("eu-PROD-1"));
        assertTrue(contexts.isProtected("Live"));
        assertFalse(contexts.isProtected("dev"));
        assertTrue(contexts.isReadOnly("RO-1"));
        assertTrue(contexts.isProtected("ro-1"));
        assertFalse(contexts.isReadOnly("ro-12"));
        assertTrue(contexts.isReadOnly("team.a"));
        assertFalse(contexts.isReadOnly("teamxa"));
        assertFalse(contexts.isReadOnly(""));
        assertFalse(contexts.isProtected(null));

        // An empty property switches off the default protection; it is cleared in finally so the
        // defaults return, as the last assertion checks.
        System.setProperty(ProtectedContexts.PROTECTED_PROPERTY, "");
        try {
            assertFalse(ProtectedContexts.fromEnvironment().isProtected("prod"));
        } finally {
            System.clearProperty(ProtectedContexts.PROTECTED_PROPERTY);
        }
        assertTrue(ProtectedContexts.fromEnvironment().isProtected("prod"));
    }

    @Test
    void kindsReadTheirRowsAndHealth() {
        // Worked example: a is ready with 2 restarts and b is crash-looping with 0. The row gives
        // Ready 1/2, Restarts 2 and Age 45s, and IP "-" since there is no pod IP. restarted lists
        // only a, and an owner reference with controller true makes the pod controlled, while one
        // without that flag does not.
        KubeObject pod = K8sKind.PODS.row(json("{'metadata':{'name':'p','namespace':'n',"
                + "'creationTimestamp':'2025-06-02T08:59:15Z','ownerReferences':[{'controller':true}]},"
                + "'spec':{'nodeName':'node-1','containers':[{'name':'a'},{'name':'b'}]},"
                + "'status':{'containerStatuses':[{'name':'a','ready':true,'restartCount':2,'state':{'running':{}}},"
                + "{'name':'b','restartCount':0,'state':{'waiting':{'reason':'CrashLoopBackOff'}}}]}}"), NOW);
        assertEquals(Map.of("Ready", "1/2", "Status", "CrashLoopBackOff", "Restarts", "2", "Age", "45s",
                "Node", "node-1", "IP", "-"), pod.columns());
        assertEquals(Health.FAILING, pod.health());
        assertEquals(List.of("a", "b"), pod.containers());
        assertEquals(List.of("a"), pod.restarted());
        assertTrue(pod.controlled());
        assertFalse(K8sKind.controlled(json("{'metadata':{'ownerReferences':[{'kind':'ReplicaSet'}]}}")));

        // A deployment with 1 of 3 ready waits, but an empty one is healthy. A job with a true
        // Failed condition fails, and an active job shows 0/1 completions and waits. A PVC with no
        // phase waits and a Lost one fails, and a terminating namespace waits.
        assertEquals(Health.WAITING, K8sKind.DEPLOYMENTS.row(json(
                "{'spec':{'replicas':3},'status':{'readyReplicas':1}}"), NOW).health());
        assertEquals(Health.HEALTHY, K8sKind.DEPLOYMENTS.row(json("{}"), NOW).health());
        assertEquals(Health.FAILING, K8sKind.JOBS.row(json(
                "{'status':{'conditions':[{'type':'Failed','status':'True'}]}}"), NOW).health());
        KubeObject job = K8sKind.JOBS.row(json("{'status':{'active':1}}"), NOW);
        assertEquals("0/1", job.columns().get("Completions"));
        assertEquals(Health.WAITING, job.health());
        assertEquals(Health.WAITING, K8sKind.PVCS.row(json("{}"), NOW).health());
        assertEquals(Health.FAILING, K8sKind.PVCS.row(json("{'status':{'phase':'Lost'}}"), NOW).health());
        assertEquals(Health.WAITING, K8sKind.NAMESPACES.row(json("{'status':{'phase':'Terminating'}}"), NOW).health());

        // Ports are joined with commas as port:nodePort/protocol, leaving out nodePort when
        // absent; a LoadBalancer with no ingress shows "<pending>", and an ingress rule without a
        // host shows "*".
        Map<String, String> service = K8sKind.SERVICES.row(json("{'spec':{'type':'LoadBalancer',"
                + "'ports':[{'port':80,'nodePort':30080,'protocol':'TCP'},{'port':53,'protocol':'UDP'}]}}"), NOW).columns();
        assertEquals("80:30080/TCP,53/UDP", service.get("Ports"));
        assertEquals("<pending>", service.get("External IP"));
        assertEquals("*", K8sKind.INGRESSES.row(json("{'spec':{'rules':[{}]}}"), NOW).columns().get("Hosts"));

        // Lookup uses the plural resource name and is case-sensitive, so "Pods" gives null;
        // namespacedKinds leaves out NAMESPACES.
        assertEquals(K8sKind.PVCS, K8sKind.byResource("persistentvolumeclaims"));
        assertEquals(null, K8sKind.byResource("Pods"));
        assertFalse(K8sKind.namespacedKinds().contains(K8sKind.NAMESPACES));
    }

    @Test
    void listingsAreCachedUntilTheirExpiry() throws Exception {
        // Restores the sample data so the first listing sees four pods.
        KubeSample.reset();
        AtomicReference<Instant> now = new AtomicReference<>(NOW);
        // The clock reads its instant from the AtomicReference, so the test moves time forward
        // without waiting.
        Clock clock = new Clock() {
            @Override
            public ZoneId getZone() {
                return ZoneOffset.UTC;
            }

            @Override
            public Clock withZone(ZoneId zone) {
                return this;
            }

            @Override
            public Instant instant() {
                return now.get();
            }
        };
        // other has its own clock and cache, so its delete changes the underlying data without
        // touching service's cached listing.
        try (CliKubeService service = new CliKubeService(clock); CliKubeService other = new CliKubeService()) {
            assertEquals(4, service.list("dev", "shop", K8sKind.PODS, () -> false).size());
            other.delete("dev", "shop", K8sKind.PODS, "worker", () -> false);
            // 9,999 ms after the first listing the cached four pods still come back; at exactly 10
            // s the entry has expired and the listing shows three.
            now.set(NOW.plusMillis(9_999));
            assertEquals(4, service.list("dev", "shop", K8sKind.PODS, () -> false).size());
            now.set(NOW.plusSeconds(10));
            assertEquals(3, service.list("dev", "shop", K8sKind.PODS, () -> false).size());
        } finally {
            // Restores the deleted worker pod so later tests see the full sample.
            KubeSample.reset();
        }
    }

    @Test
    void kubectlEndsSlowAndCancelledCommandsAndReportsAMissingOne() throws Exception {
        // Kubectl is given sleep as its program. A 200 ms limit ends "sleep 5" with TIMEOUT, and a
        // cancel check that returns true ends it with CANCELLED despite a one-minute limit. The
        // elapsed time under 4 seconds shows neither run waited for sleep to finish.
        long start = System.nanoTime();
        try (Kubectl sleep = new Kubectl("sleep")) {
            assertEquals(Kind.TIMEOUT, assertThrows(KubeException.class,
                    () -> sleep.run(List.of("5"), Duration.ofMillis(200), () -> false)).kind());
            assertEquals(Kind.CANCELLED, assertThrows(KubeException.class,
                    () -> sleep.run(List.of("5"), Duration.ofMinutes(1), () -> true)).kind());
        }
        assertTrue(Duration.ofNanos(System.nanoTime() - start).toSeconds() < 4);
        // A program path that does not exist is reported as NOT_INSTALLED rather than a generic
        // failure.
        assertEquals(Kind.NOT_INSTALLED, assertThrows(KubeException.class,
                () -> new Kubectl("/nonexistent/kubectl").run(List.of(), Duration.ofSeconds(5), () -> false)).kind());

        try (Kubectl sh = new Kubectl("sh")) {
            // stdout holds only "out\n", so stderr is kept apart from it; a nonzero exit whose
            // stderr names NotFound is classified as NOT_FOUND.
            assertEquals("out\n", sh.run(List.of("-c", "echo out; echo err >&2"),
                    Duration.ofSeconds(5), () -> false).stdout());
            assertEquals(Kind.NOT_FOUND, assertThrows(KubeException.class, () -> sh.run(List.of("-c",
                    "echo 'Error from server (NotFound): pods \"x\" not found' >&2; exit 1"),
                    Duration.ofSeconds(5), () -> false)).kind());
        }
    }
}
