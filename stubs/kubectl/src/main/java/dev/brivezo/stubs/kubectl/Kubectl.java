/*
 * Stands in for kubectl and a Kubernetes cluster: run as stubs/kubectl/kubectl, it answers the
 * command lines the Kubernetes panel builds from a kubeconfig written as JSON ($KUBECONFIG) and the
 * cluster files beside it (see Cluster).
 */
package dev.brivezo.stubs.kubectl;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;
import tools.jackson.dataformat.yaml.YAMLMapper;
import tools.jackson.dataformat.yaml.YAMLWriteFeature;

/** kubectl's entry point: parses the command line, answers from the cluster file, exits as kubectl does. */
public final class Kubectl {

    /** A failure kubectl reports on stderr, in its own words, with exit code 1. */
    static final class Failure extends RuntimeException {
        Failure(String message) {
            super(message);
        }
    }

    private final ObjectMapper json = JsonMapper.builder().build();
    private final ObjectMapper yaml = YAMLMapper.builder()
            .disable(YAMLWriteFeature.WRITE_DOC_START_MARKER)
            .enable(YAMLWriteFeature.MINIMIZE_QUOTES, YAMLWriteFeature.ALWAYS_QUOTE_NUMBERS_AS_STRINGS)
            .build();
    private final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

    /** Positional words, {@code --name=value} and {@code -o value} options, and the words after {@code --}. */
    private final List<String> words = new ArrayList<>();
    private final Map<String, String> options = new HashMap<>();
    private final List<String> command = new ArrayList<>();

    private Kubectl(String[] args) {
        for (int index = 0; index < args.length; index++) {
            String arg = args[index];
            if (arg.equals("--")) {
                command.addAll(List.of(args).subList(index + 1, args.length));
                break;
            } else if (arg.equals("-o") && index + 1 < args.length) {
                options.put("output", args[++index]);
            } else if (arg.startsWith("--")) {
                int equals = arg.indexOf('=');
                options.put(equals < 0 ? arg.substring(2) : arg.substring(2, equals),
                        equals < 0 ? "true" : arg.substring(equals + 1));
            } else {
                words.add(arg);
            }
        }
    }

    public static void main(String[] args) {
        int code;
        try {
            code = new Kubectl(args).run();
        } catch (Failure failure) {
            System.err.println(failure.getMessage());
            code = 1;
        } catch (Exception unexpected) {
            System.err.println("error: " + unexpected.getMessage());
            code = 1;
        }
        System.exit(code);
    }

    private int run() throws Exception {
        String home = System.getProperty("user.home");
        String kubeconfigSetting = System.getenv("KUBECONFIG");
        // kubectl reads KUBECONFIG as a list of files joined by the path separator and merges
        // them. This stub opens the whole value as one path.
        Path kubeconfig = kubeconfigSetting == null || kubeconfigSetting.isEmpty()
                ? Path.of(home, ".kube", "config") : Path.of(kubeconfigSetting);
        JsonNode config = Files.isRegularFile(kubeconfig) ? json.readTree(kubeconfig) : json.createObjectNode();

        if (words.size() >= 2 && words.get(0).equals("config") && words.get(1).equals("view")) {
            JsonNode view = config.deepCopy();
            redact(view);
            // kubectl config view prints YAML unless -o asks for another format, and it shows the
            // credentials when given --raw. This stub always prints JSON and always redacts,
            // whatever -o or --raw say.
            print(view, "json");
            return 0;
        }

        String contextName = options.getOrDefault("context", config.path("current-context").asString(""));
        JsonNode context = named(config.path("contexts"), contextName);
        if (context == null) {
            throw new Failure("error: context \"" + contextName + "\" does not exist");
        }
        String clusterName = context.at("/context/cluster").asString("");
        JsonNode clusterEntry = named(config.path("clusters"), clusterName);
        String server = clusterEntry == null ? "" : clusterEntry.at("/cluster/server").asString("");
        Cluster cluster = Cluster.open(json, kubeconfig, clusterName, server, context.at("/context/user").asString(""));
        String namespace = options.getOrDefault("namespace", context.at("/context/namespace").asString("default"));

        String verb = words.isEmpty() ? "" : words.get(0);
        switch (verb) {
            case "get":
                return get(cluster, namespace);
            case "describe": {
                Cluster.Resource resource = Cluster.resource(word(1));
                cluster.authorize("get", resource, "", word(2), namespace);
                out.print(Describe.object(resource, cluster.get(resource, namespace, word(2)),
                        cluster.list(Cluster.resource("events"), namespace)));
                return 0;
            }
            case "logs":
                return logs(cluster, namespace);
            case "delete": {
                Cluster.Resource resource = Cluster.resource(word(1));
                cluster.authorize("delete", resource, "", word(2), namespace);
                cluster.remove(cluster.get(resource, namespace, word(2)));
                cluster.save();
                out.println(resource.singular() + " \"" + word(2) + "\" deleted");
                return 0;
            }
            case "scale":
                return patch(cluster, namespace, word(1), "scaled");
            case "rollout":
                if (!word(1).equals("restart")) {
                    throw new Failure("error: unknown command \"" + word(1) + "\" for \"kubectl rollout\"");
                }
                return patch(cluster, namespace, word(2), "restarted");
            case "exec":
                return exec(cluster, namespace);
            default:
                throw new Failure("error: unknown command \"" + verb + "\" for \"kubectl\"");
        }
    }

    /** {@code get TYPE [NAME]}: one object or a list as json or yaml; a list without -o as kubectl's event table. */
    private int get(Cluster cluster, String namespace) {
        Cluster.Resource resource = Cluster.resource(word(1));
        String output = options.getOrDefault("output", "");
        if (words.size() > 2) {
            cluster.authorize("get", resource, "", word(2), namespace);
            print(cluster.get(resource, namespace, word(2)), output);
            return 0;
        }
        cluster.authorize("list", resource, "", null, namespace);
        List<ObjectNode> items = new ArrayList<>(cluster.list(resource, namespace));
        // --field-selector=a.b=x,c=y keeps the items whose fields hold those values.
        for (String term : options.getOrDefault("field-selector", "").split(",")) {
            // Only the a=b form is read, but kubectl also takes a==b and a!=b. Here a!=b becomes a
            // field named "a!" with value "b", and a==b becomes field "a" with value "=b".
            int equals = term.indexOf('=');
            if (equals > 0) {
                String pointer = "/" + term.substring(0, equals).replace('.', '/');
                String value = term.substring(equals + 1);
                items.removeIf(item -> !value.equals(item.at(pointer).asString("")));
            }
        }
        if (options.containsKey("sort-by")) {
            // kubectl compares numeric fields by value and also accepts the braced form {.a.b}.
            // This stub compares every field as text, so a count of 10 sorts before 9, and {.a.b}
            // turns into the pointer {/a/b}.
            String pointer = options.get("sort-by").replace('.', '/');
            items.sort(Comparator.comparing(item -> item.at(pointer).asString("")));
        }
        if (!output.isEmpty()) {
            ObjectNode list = json.createObjectNode();
            list.put("apiVersion", "v1");
            list.putArray("items").addAll(items);
            list.put("kind", "List");
            list.putObject("metadata").put("resourceVersion", "");
            print(list, output);
        } else if (items.isEmpty()) {
            System.err.println("No resources found in " + namespace + " namespace.");
        } else if (resource.kind().equals("Event")) {
            out.print(Describe.eventTable(items));
        } else {
            throw new Failure("error: this stand-in prints " + resource.plural() + " only with -o json or -o yaml");
        }
        return 0;
    }

    /** {@code logs POD --container=C --tail=N --timestamps [--previous]}; stored lines carry their timestamps. */
    private int logs(Cluster cluster, String namespace) {
        Cluster.Resource pods = Cluster.resource("pods");
        String pod = word(1);
        cluster.authorize("get", pods, "/log", pod, namespace);
        String container = container(cluster.get(pods, namespace, pod), pod,
                "error: container %s is not valid for pod %s");
        // --timestamps is never read: stored lines print as they are, where kubectl adds
        // timestamps only when that flag is given.
        boolean previous = options.containsKey("previous");
        String log = cluster.log(namespace + "/" + pod + "/" + container + (previous ? "/previous" : ""));
        if (log == null && previous) {
            throw new Failure("Error from server (BadRequest): previous terminated container \"" + container
                    + "\" in pod \"" + pod + "\" not found");
        }
        List<String> lines = log == null ? List.of() : List.of(log.split("\n"));
        int tail = Integer.parseInt(options.getOrDefault("tail", "-1"));
        for (String line : tail < 0 ? lines : lines.subList(Math.max(0, lines.size() - tail), lines.size())) {
            out.println(line);
        }
        return 0;
    }

    /** {@code scale TYPE/NAME --replicas=N} or {@code rollout restart TYPE/NAME}, written back to the cluster. */
    private int patch(Cluster cluster, String namespace, String typeAndName, String done) throws Exception {
        int slash = typeAndName.indexOf('/');
        if (slash < 0) {
            throw new Failure("error: arguments in resource/name form must have a single resource and name");
        }
        Cluster.Resource resource = Cluster.resource(typeAndName.substring(0, slash));
        String name = typeAndName.substring(slash + 1);
        cluster.authorize("patch", resource, "", name, namespace);
        ObjectNode object = cluster.get(resource, namespace, name);
        if (done.equals("scaled")) {
            // Without --replicas, kubectl refuses with its own message. Here Integer.parseInt on
            // the empty default throws NumberFormatException, which main reports as "error: " plus
            // that exception's message.
            object.withObjectProperty("spec").put("replicas", Integer.parseInt(options.getOrDefault("replicas", "")));
        } else {
            // As kubectl does: a changed pod template annotation makes the controller replace every pod.
            object.withObjectProperty("spec").withObjectProperty("template").withObjectProperty("metadata")
                    .withObjectProperty("annotations").put("kubectl.kubernetes.io/restartedAt",
                            OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS)
                                    .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        }
        cluster.save();
        out.println(resource.singular() + "/" + name + " " + done);
        return 0;
    }

    /** {@code exec --stdin --tty POD --container=C -- COMMAND...}: the command runs here, standing in for the container. */
    private int exec(Cluster cluster, String namespace) throws Exception {
        Cluster.Resource pods = Cluster.resource("pods");
        String pod = word(1);
        cluster.authorize("create", pods, "/exec", pod, namespace);
        container(cluster.get(pods, namespace, pod), pod, "error: unable to upgrade connection: container not found (\"%s\")");
        // --stdin and --tty are never read: the command always shares this process's streams
        // through inheritIO, whichever of those flags kubectl was given.
        Process process = new ProcessBuilder(command).inheritIO().start();
        // Ending kubectl ends the session, and with it the command.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        return process.waitFor();
    }

    /** The --container option checked against the pod's spec; {@code invalid} formats the refusal. */
    private String container(ObjectNode pod, String podName, String invalid) {
        String container = options.getOrDefault("container", pod.at("/spec/containers/0/name").asString(""));
        if (named(pod.at("/spec/containers"), container) == null) {
            throw new Failure(String.format(invalid, container, podName));
        }
        return container;
    }

    private String word(int index) {
        if (index >= words.size()) {
            throw new Failure("error: you must specify the type of resource and its name");
        }
        return words.get(index);
    }

    private static JsonNode named(JsonNode entries, String name) {
        for (JsonNode entry : entries) {
            if (name.equals(entry.path("name").asString(""))) {
                return entry;
            }
        }
        return null;
    }

    /** As kubectl config view: credentials are never printed. */
    private static void redact(JsonNode node) {
        if (node instanceof ObjectNode object) {
            for (String field : List.copyOf(object.propertyNames())) {
                if (field.endsWith("-data")) {
                    object.put(field, "DATA+OMITTED");
                } else if (field.equals("token") || field.equals("password")) {
                    object.put(field, "REDACTED");
                } else {
                    redact(object.get(field));
                }
            }
        } else if (node != null && node.isArray()) {
            node.forEach(Kubectl::redact);
        }
    }

    private void print(JsonNode node, String output) {
        switch (output) {
            case "json" -> out.println(json.writerWithDefaultPrettyPrinter().writeValueAsString(node));
            case "yaml" -> out.print(yaml.writeValueAsString(node));
            default -> throw new Failure("error: unable to match a printer suitable for the output format \""
                    + output + "\", allowed formats are: json,yaml");
        }
    }
}
