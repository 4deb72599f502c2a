// Console host: a stand-in for the Brivezo file manager (the host program, not rebuilt). It loads one
// panel plug-in the way the file manager does and drives it from typed commands.
package dev.brivezo.stubs.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.BrivezoTerminalSession;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.BrivezoResourceData;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.MenuItem;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin.MenuItemsHolder;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public final class ConsoleHost {

    private static final Map<String, String> PLUGINS = Map.of(
        "es", "dev.brivezo.plugin.core.panel.es.EsFilePanelPlugin",
        "k8s", "dev.brivezo.plugin.core.panel.k8s.K8sFilePanelPlugin");

    private static final String HELP = """
        ls                            list the current folder
        cd N                          open entry N (entry ".." goes up)
        cat N                         print entry N's content
        menu [N]                      key-bar items and context menu for entry N (or the location)
        plugins [N]                   the plug-in menu, numbered; with N open item N's path as cd does
        act ACTION [N[,M..]] [JSON]   act() with entry N focused and N,M.. selected, JSON as its data
        term N                        open a terminal on entry N; typed lines go to the shell until it ends
        where [N,M..]                 location text, window title, selection summary
        quit                          unload and leave""";

    private final ObjectMapper json = JsonMapper.builder().build();
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    private final Path copies;
    private FilePanelBrivezoPlugin plugin;
    private BrivezoResource current;
    private List<BrivezoResource> entries = List.of();

    private ConsoleHost(Path dataDir) {
        this.copies = dataDir.resolve("copies");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || !PLUGINS.containsKey(args[0])) {
            System.err.println("usage: run es|k8s [DATA_DIR]");
            System.exit(2);
        }
        Path dataDir = args.length > 1 ? Path.of(args[1]) : Path.of(System.getProperty("user.home"), ".brivezo-host");
        Files.createDirectories(dataDir);
        ConsoleHost host = new ConsoleHost(dataDir);
        FilePanelBrivezoPlugin plugin = (FilePanelBrivezoPlugin) Class.forName(PLUGINS.get(args[0]))
            .getDeclaredConstructor().newInstance();
        BrivezoPluginContext context = new BrivezoPluginContext(
            Locale.getDefault(),
            new BrivezoSettings(dataDir.resolve("settings.properties")),
            new BrivezoCredentialStore(dataDir.resolve("credentials.properties")),
            host::onEvent);
        host.plugin = plugin;
        plugin.preinit(context);
        plugin.init();
        plugin.onFocusGained();
        host.loop();
        // Swing's threads outlive a shown dialog, so the program ends here.
        System.exit(0);
    }

    private void loop() throws Exception {
        MenuItemsHolder menu = plugin.getPluginMenuItems();
        current = menu.getMenuItems().get(0).getPath();
        list();
        System.out.println("type help for the commands");
        while (true) {
            System.out.print("> ");
            System.out.flush();
            String line = in.readLine();
            if (line == null) {
                break;
            }
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1].trim() : "";
            try {
                switch (words[0]) {
                    case "" -> { }
                    case "ls" -> list();
                    case "cd" -> open(entry(rest));
                    case "cat" -> cat(entry(rest));
                    case "menu" -> menu(rest.isEmpty() ? current : entry(rest));
                    case "plugins" -> plugins(rest);
                    case "act" -> act(rest);
                    case "term" -> terminal(entry(rest));
                    case "where" -> where(rest.isEmpty() ? List.of() : selection(rest));
                    case "quit" -> {
                        plugin.unload();
                        return;
                    }
                    default -> System.out.println(HELP);
                }
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                System.out.println("no such entry: " + rest);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
        plugin.unload();
    }

    private BrivezoResource entry(String number) {
        return entries.get(Integer.parseInt(number.trim()));
    }

    private List<BrivezoResource> selection(String numbers) {
        List<BrivezoResource> selected = new ArrayList<>();
        for (String number : numbers.split(",")) {
            selected.add(entry(number));
        }
        return selected;
    }

    private void list() {
        show(plugin.openResource(current, new AtomicBoolean()));
    }

    private void show(BrivezoResourceData data) {
        if (data == null) {
            System.out.println("(nothing to list)");
            return;
        }
        entries = List.copyOf(data.getEntries());
        System.out.println("[" + plugin.getCurrentLocationDisplayText() + "]");
        System.out.println("#\t" + String.join("\t", data.getColumnNames()));
        for (int i = 0; i < entries.size(); i++) {
            BrivezoResource entry = entries.get(i);
            StringBuilder row = new StringBuilder().append(i);
            for (String column : data.getColumnNames()) {
                Object value = entry.getMetadata().get(column);
                row.append('\t').append(value == null && "Name".equals(column) ? entry.getName() : value == null ? "" : value);
            }
            System.out.println(row.append(entry.isFolder() ? "\t/" : ""));
        }
    }

    /** A folder opens in the panel; a file is handed to the plug-in as the file manager does on Enter. */
    private void open(BrivezoResource entry) {
        if (!entry.isFolder()) {
            act("filepanel.path.opened", List.of(entry), new LinkedHashMap<>());
            return;
        }
        BrivezoResourceData data = plugin.openResource(entry, new AtomicBoolean());
        if (data != null) {
            current = plugin.getCurrentResource() != null ? plugin.getCurrentResource() : entry;
        }
        show(data);
    }

    private void cat(BrivezoResource entry) throws Exception {
        try (InputStream content = entry.openInputStream()) {
            System.out.write(content.readAllBytes());
        }
        System.out.println();
    }

    private void menu(BrivezoResource entry) {
        for (BrivezoMenuResource item : plugin.menuItems(entry)) {
            System.out.println(item.getKey() + "\t" + item.getName() + "\t" + item.getAction());
        }
        System.out.println("-- context menu");
        for (BrivezoContextMenuItem item : plugin.contextMenuItems(entry, List.of(entry))) {
            System.out.println(item.getLabel() == null ? "----" : item.getLabel() + "\t" + item.getActionType()
                + (item.isEnabled() ? "" : "\t(disabled)") + (item.isDestructive() ? "\t(destructive)" : ""));
        }
    }

    private void plugins(String number) {
        MenuItemsHolder holder = plugin.getPluginMenuItems();
        List<MenuItem> items = holder.getMenuItems();
        if (!number.isEmpty()) {
            open(items.get(Integer.parseInt(number)).getPath());
            return;
        }
        System.out.println(holder.getTitle());
        for (int i = 0; i < items.size(); i++) {
            System.out.println(i + "\t" + items.get(i).getText() + "\t" + items.get(i).getPath().getFullPath());
        }
    }

    @SuppressWarnings("unchecked")
    private void act(String arguments) throws Exception {
        String[] words = arguments.split("\\s+", 3);
        List<BrivezoResource> selected = List.of();
        String data = "";
        if (words.length > 1 && words[1].matches("\\d+(,\\d+)*")) {
            selected = selection(words[1]);
            data = words.length > 2 ? words[2] : "";
        } else if (words.length > 1) {
            data = arguments.substring(words[0].length()).trim();
        }
        act(words[0], selected, data.isEmpty() ? new LinkedHashMap<>() : json.readValue(data, LinkedHashMap.class));
    }

    private void act(String action, List<BrivezoResource> selected, Map<String, Object> data) {
        plugin.act(localPanel, action, selected, selected.isEmpty() ? null : selected.get(0), data, callback);
        System.out.println(describe(data));
        if (Boolean.TRUE.equals(data.get("result.refresh"))) {
            list();
        }
    }

    private String describe(Object value) {
        try {
            return json.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (RuntimeException e) {
            return String.valueOf(value);
        }
    }

    private void terminal(BrivezoResource entry) throws Exception {
        BrivezoTerminalSession session = plugin.openTerminal(entry, 80, 24);
        if (session == null) {
            System.out.println("no terminal for " + entry.getName());
            return;
        }
        System.out.println("[" + session.getTitle() + "] type lines for the shell; it ends with the shell");
        Thread output = Thread.ofPlatform().daemon().start(() -> {
            try {
                session.getInputStream().transferTo(System.out);
            } catch (IOException ignored) {
                // The terminal closed.
            }
        });
        OutputStream typed = session.getOutputStream();
        String line;
        while (output.isAlive() && (line = in.readLine()) != null) {
            typed.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            typed.flush();
            output.join(500);
        }
        session.close();
        System.out.println();
    }

    private void where(List<BrivezoResource> selected) {
        System.out.println("location: " + plugin.getCurrentLocationDisplayText());
        System.out.println("title:    " + plugin.getWindowTitle());
        System.out.println("summary:  " + plugin.getSelectionSummaryText(selected));
    }

    private void onEvent(String type, Map<String, Object> data, BrivezoPluginCallback callback) {
        System.out.println("event: " + type + " " + data.keySet());
        if ("mainpanel.view".equals(type) && data.get("resource") instanceof BrivezoResource resource) {
            System.out.println("--- " + resource.getName());
            try {
                cat(resource);
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        } else if ("refresh.plugin.file.panel".equals(type)) {
            list();
        }
    }

    private final BrivezoPluginCallback callback = new BrivezoPluginCallback() { };

    /** The host's other panel: a local folder that takes accept.copy. */
    private final BaseBrivezoPlugin localPanel = new BaseBrivezoPlugin() {
        @Override
        public String uuid() {
            return "console-host:local";
        }

        @Override
        public void act(BaseBrivezoPlugin other, String actionType, List<BrivezoResource> selectedResources,
                        BrivezoResource focusedResource, Map<String, Object> eventData, BrivezoPluginCallback callback) {
            if (!"accept.copy".equals(actionType)) {
                return;
            }
            for (BrivezoResource resource : selectedResources) {
                try (InputStream content = resource.openInputStream()) {
                    Files.createDirectories(copies);
                    Path target = copies.resolve(resource.getName());
                    Files.copy(content, target, StandardCopyOption.REPLACE_EXISTING);
                    System.out.println("copied " + target);
                } catch (Exception e) {
                    System.out.println("copy of " + resource.getName() + " failed: " + e);
                }
            }
        }

        @Override
        public void preinit(BrivezoPluginContext context) { }

        @Override
        public void init() { }

        @Override
        public void unload() { }

        @Override
        public BrivezoPluginContext getContext() {
            return null;
        }

        @Override
        public boolean onFocusGained() {
            return false;
        }

        @Override
        public void onFocusLost() { }

        @Override
        public boolean isFocused() {
            return false;
        }

        @Override
        public List<BrivezoMenuResource> menuItems(BrivezoResource resource) {
            return List.of();
        }

        @Override
        public List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focused, List<BrivezoResource> selected) {
            return List.of();
        }

        @Override
        public String getCurrentLocationDisplayText() {
            return copies.toString();
        }

        @Override
        public String getSelectionSummaryText(List<BrivezoResource> selectedResources) {
            return "";
        }
    };
}
