/*
 * Handles the /gems command and its tab completion, with onCommand dispatching on the first
 * argument to balance lookups, admin add/remove/set, shop purchase and GUI, config reload and
 * help. The balance and admin paths turn a player name into an OfflinePlayer future and chain
 * asynchronous DatabaseManager calls onto it. They then hop back to the server thread with runTask
 * before sending any message. Reply texts come from MessageUtils, with placeholders such as
 * %player%, %amount% and %balance% filled by plain string replacement, and the permissions
 * evlalor.use and evlalor.admin gate most paths.
 */
package com.evlalor.commands;

import com.evlalor.EvlaLor;
import com.evlalor.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandManager implements CommandExecutor, TabCompleter {

    private final EvlaLor plugin;

    public CommandManager(EvlaLor plugin) {
        this.plugin = plugin;
    }

    /** Type de modification demandée par une commande admin. */
    private enum ModifyType { ADD, REMOVE, SET }

    /** Résultat d'une recherche de solde pour un joueur (en ligne ou non). */
    private record BalanceLookup(OfflinePlayer player, long balance) {}

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // equalsIgnoreCase means "BALANCE" also matches. For example, /gems (no args) and /gems
        // balance show the sender's own balance, while /gems balance Steve looks up Steve.
        if (args.length == 0 || args[0].equalsIgnoreCase("balance")) {
            // /gems ou /gems balance <joueur>
            handleBalance(sender, args);
            return true;
        }

        // Matching uses the root locale, so "ADD" reaches the add branch; every path returns true,
        // so Bukkit never prints the plugin.yml usage.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> handleAdminModify(sender, args, ModifyType.ADD);
            case "remove" -> handleAdminModify(sender, args, ModifyType.REMOVE);
            case "set" -> handleAdminModify(sender, args, ModifyType.SET);
            case "buy" -> handleBuy(sender, args);
            case "shop" -> handleShop(sender);
            case "reload" -> handleReload(sender);
            case "help" -> sendHelp(sender);
            default -> sender.sendMessage(MessageUtils.message(plugin, "unknown-command"));
        }
        return true;
    }

    // ---------------- /gems [balance] ----------------

    private void handleBalance(CommandSender sender, String[] args) {
        // Any second argument makes this an admin lookup, even when a player names themselves.
        if (args.length >= 2) {
            // Consultation du solde d'un autre joueur (admin uniquement).
            if (!sender.hasPermission("evlalor.admin")) {
                sender.sendMessage(MessageUtils.message(plugin, "no-permission"));
                return;
            }
            String targetName = args[1];
            // A null target short-circuits with an already completed null future, so the final
            // step sees null and reports player-not-found.
            resolveOfflinePlayerAsync(targetName).thenCompose(target -> {
                if (target == null) {
                    return CompletableFuture.completedFuture(null);
                }
                return plugin.getDatabaseManager().getBalance(target.getUniqueId())
                        .thenApply(balance -> new BalanceLookup(target, balance));
            }).thenAccept(lookup -> Bukkit.getScheduler().runTask(plugin, () -> {
                if (lookup == null) {
                    sender.sendMessage(MessageUtils.message(plugin, "player-not-found"));
                    return;
                }
                // getName can be null for an offline profile, so the name as typed is shown
                // instead.
                String name = lookup.player().getName() != null ? lookup.player().getName() : targetName;
                sender.sendMessage(MessageUtils.message(plugin, "balance-other")
                        .replace("%player%", name)
                        .replace("%amount%", String.valueOf(lookup.balance())));
            }));
            return;
        }

        // Consultation de son propre solde.
        if (sender instanceof Player player) {
            if (!sender.hasPermission("evlalor.use")) {
                sender.sendMessage(MessageUtils.message(plugin, "no-permission"));
                return;
            }
            plugin.getDatabaseManager().getBalance(player.getUniqueId()).thenAccept(balance ->
                    Bukkit.getScheduler().runTask(plugin, () -> player.sendMessage(
                            MessageUtils.message(plugin, "balance-self").replace("%amount%", String.valueOf(balance)))));
        } else {
            sender.sendMessage(MessageUtils.message(plugin, "player-only"));
        }
    }

    // ---------------- /gems add|remove|set <joueur> <montant> ----------------

    private void handleAdminModify(CommandSender sender, String[] args, ModifyType type) {
        // Permission is checked before parsing, so non-admins never see the usage text.
        if (!sender.hasPermission("evlalor.admin")) {
            sender.sendMessage(MessageUtils.message(plugin, "no-permission"));
            return;
        }
        if (args.length < 3) {
            // args[0] is lowercased here, so "ADD" prints "/gems add" in the usage.
            sender.sendMessage(MessageUtils.color("&cUsage: /gems " + args[0].toLowerCase(Locale.ROOT) + " <joueur> <montant>"));
            return;
        }

        String targetName = args[1];
        long amount;
        try {
            // Decimals, text and values beyond the long range all throw here; "12.5" and
            // "9223372036854775808" both give invalid-amount.
            amount = Long.parseLong(args[2]);
        } catch (NumberFormatException e) {
            sender.sendMessage(MessageUtils.message(plugin, "invalid-amount"));
            return;
        }
        // Negatives are refused, so REMOVE with a negative amount cannot act as an add; zero still
        // passes to every operation.
        if (amount < 0) {
            sender.sendMessage(MessageUtils.message(plugin, "invalid-amount"));
            return;
        }

        // This body runs on the calling thread when the player was online (already completed
        // future), otherwise on the database executor; only replies move to the server thread.
        resolveOfflinePlayerAsync(targetName).thenAccept(target -> {
            if (target == null) {
                Bukkit.getScheduler().runTask(plugin, () ->
                        sender.sendMessage(MessageUtils.message(plugin, "player-not-found")));
                return;
            }

            UUID uuid = target.getUniqueId();
            // This name is passed to addBalance and setBalance, while removeBalance takes only the
            // UUID.
            String resolvedName = target.getName() != null ? target.getName() : targetName;

            switch (type) {
                case ADD -> plugin.getDatabaseManager().addBalance(uuid, resolvedName, amount).thenAccept(newBalance ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            sender.sendMessage(MessageUtils.message(plugin, "add-success-console")
                                    .replace("%player%", resolvedName)
                                    .replace("%amount%", String.valueOf(amount))
                                    .replace("%balance%", String.valueOf(newBalance)));
                            notifyOnlinePlayer(uuid, "add-success-player", amount, newBalance);
                        }));

                case REMOVE -> plugin.getDatabaseManager().removeBalance(uuid, amount).thenAccept(result ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // An empty result gets the remove-insufficient reply; otherwise it
                            // holds the balance after removal.
                            if (result.isEmpty()) {
                                // The balance shown comes from the cache, or 0 when the player has
                                // no cached entry.
                                Long current = plugin.getDatabaseManager().getCachedBalance(uuid);
                                sender.sendMessage(MessageUtils.message(plugin, "remove-insufficient")
                                        .replace("%balance%", String.valueOf(current != null ? current : 0L)));
                            } else {
                                long newBalance = result.getAsLong();
                                sender.sendMessage(MessageUtils.message(plugin, "remove-success-console")
                                        .replace("%player%", resolvedName)
                                        .replace("%amount%", String.valueOf(amount))
                                        .replace("%balance%", String.valueOf(newBalance)));
                                notifyOnlinePlayer(uuid, "remove-success-player", amount, newBalance);
                            }
                        }));

                case SET -> plugin.getDatabaseManager().setBalance(uuid, resolvedName, amount).thenAccept(newBalance ->
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // SET replies show the requested amount rather than a value read back
                            // from storage.
                            sender.sendMessage(MessageUtils.message(plugin, "set-success-console")
                                    .replace("%player%", resolvedName)
                                    .replace("%amount%", String.valueOf(amount)));
                            Player online = Bukkit.getPlayer(uuid);
                            if (online != null) {
                                online.sendMessage(MessageUtils.message(plugin, "set-success-player")
                                        .replace("%amount%", String.valueOf(amount)));
                            }
                        }));
            }
        });
    }

    /**
     * Runs on the server thread and does nothing when the player is offline, so changes to absent
     * players produce only the admin's message.
     */
    private void notifyOnlinePlayer(UUID uuid, String messageKey, long amount, long newBalance) {
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            online.sendMessage(MessageUtils.message(plugin, messageKey)
                    .replace("%amount%", String.valueOf(amount))
                    .replace("%balance%", String.valueOf(newBalance)));
        }
    }

    // ---------------- /gems buy <id> ----------------

    private void handleBuy(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.message(plugin, "player-only"));
            return;
        }
        if (!sender.hasPermission("evlalor.use")) {
            sender.sendMessage(MessageUtils.message(plugin, "no-permission"));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.color("&cUsage: /gems buy <id_article>"));
            return;
        }
        // The item id is passed on as typed, without any check here.
        plugin.getShopManager().purchase(player, args[1]);
    }

    // ---------------- /gems shop ----------------

    private void handleShop(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.message(plugin, "player-only"));
            return;
        }
        if (!sender.hasPermission("evlalor.use")) {
            sender.sendMessage(MessageUtils.message(plugin, "no-permission"));
            return;
        }
        plugin.getShopManager().openShopGUI(player);
    }

    // ---------------- /gems reload ----------------

    private void handleReload(CommandSender sender) {
        if (!sender.hasPermission("evlalor.admin")) {
            sender.sendMessage(MessageUtils.message(plugin, "no-permission"));
            return;
        }
        // Config is reloaded first, so the shop items are rebuilt from the new file rather than
        // the previously loaded one.
        plugin.reloadConfig();
        plugin.getShopManager().loadShopItems();
        sender.sendMessage(MessageUtils.message(plugin, "reload-success"));
    }

    // ---------------- /gems help ----------------

    private void sendHelp(CommandSender sender) {
        sender.sendMessage(MessageUtils.color("&8&m----------&r &d&lEvlaLor &8&m----------"));
        sender.sendMessage(MessageUtils.color("&d/gems &7- Affiche votre solde de Gemmes"));
        sender.sendMessage(MessageUtils.color("&d/gems shop &7- Ouvre la boutique en Gemmes"));
        sender.sendMessage(MessageUtils.color("&d/gems buy <id> &7- Achete un article de la boutique"));
        if (sender.hasPermission("evlalor.admin")) {
            sender.sendMessage(MessageUtils.color("&d/gems add <joueur> <montant> &7- Ajoute des Gemmes"));
            sender.sendMessage(MessageUtils.color("&d/gems remove <joueur> <montant> &7- Retire des Gemmes"));
            sender.sendMessage(MessageUtils.color("&d/gems set <joueur> <montant> &7- Definit le solde"));
            sender.sendMessage(MessageUtils.color("&d/gems reload &7- Recharge la configuration"));
        }
        sender.sendMessage(MessageUtils.color("&8&m--------------------------------------"));
    }

    /**
     * An exactly named online player resolves at once; otherwise the by-name lookup runs on the
     * database executor, keeping it off the server thread.
     */
    private CompletableFuture<OfflinePlayer> resolveOfflinePlayerAsync(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return CompletableFuture.completedFuture(online);
        }
        return CompletableFuture.supplyAsync(() -> {
            @SuppressWarnings("deprecation")
            OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
            // A name that has never joined resolves to null, which callers report as
            // player-not-found.
            return offline.hasPlayedBefore() ? offline : null;
        }, plugin.getDatabaseManager().getExecutor());
    }

    // ---------------- Autocomplétion ----------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Admin subcommands are offered only to senders with evlalor.admin. Without it, they
        // are still typeable, but onCommand refuses them.
        if (args.length == 1) {
            // For example, a non-admin typing "b" gets balance and buy, while an admin typing "r"
            // gets remove and reload.
            List<String> subs = new ArrayList<>(List.of("balance", "shop", "buy", "help"));
            if (sender.hasPermission("evlalor.admin")) {
                subs.addAll(List.of("add", "remove", "set", "reload"));
            }
            return filterStartsWith(subs, args[0]);
        }
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            // Only online player names are suggested, and only to admins, since the other-player
            // forms need evlalor.admin.
            if ((sub.equals("add") || sub.equals("remove") || sub.equals("set") || sub.equals("balance"))
                    && sender.hasPermission("evlalor.admin")) {
                return filterStartsWith(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName).collect(Collectors.toList()), args[1]);
            }
            if (sub.equals("buy")) {
                // Shop item ids are the keys of getAllItems, copied into a list for filtering.
                return filterStartsWith(new ArrayList<>(plugin.getShopManager().getAllItems().keySet()), args[1]);
            }
        }
        // Third and later arguments, and other subcommands, get no suggestions.
        return List.of();
    }

    private List<String> filterStartsWith(List<String> options, String input) {
        // Only the comparison is lowercased, so suggestions keep their original case; an empty
        // input matches every option.
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(o -> o.toLowerCase(Locale.ROOT).startsWith(lower))
                .collect(Collectors.toList());
    }
}
