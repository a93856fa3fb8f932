/*
 * Implements the /aipp proxy command, which keeps a list of allowed IP strings per account name
 * under the key "Players.Accountsprotected.<name>" in the store returned by plugin.getPlayers(),
 * and calls plugin.saveConfig() after changes. execute first rejects non-player senders, then
 * branches on args[0] into add, remove, check and reload subcommands, or into a help listing when
 * no arguments are given. Each subcommand is allowed only if the player holds its own permission
 * or "aipp.all". The add branch creates an account entry or appends IPs to it, remove drops an IP
 * or the whole entry, and check prints the stored list. Argument counts are checked per branch,
 * and the remove branch also relies on a caught ArrayIndexOutOfBoundsException for missing
 * arguments.
 */
package commands.titomaren.aipp;

import java.util.List;

import main.titomaren.aipp.Main;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

/**
 * A proxy command registered under the single name "aipp" with no aliases or constructor-level
 * permission, so every permission check happens inside execute.
 */
public class AIPP extends Command{

    public AIPP(){
		super("aipp");
	}
    
    /**
     * The plugin is looked up while this object is being built, because field initializers run
     * right after super("aipp"). Main.getInstance() must therefore already return the plugin
     * before this command is constructed, or every later plugin call here fails.
     */
    private Main plugin = Main.getInstance();
    
    @Override
	public void execute(CommandSender sender, String[] args) {
		// Only players may run the command. For any other sender the refusal is written to the
		// proxy console through the plugin, not sent back to the sender, and nothing else runs.
		if (!(sender instanceof ProxiedPlayer)) {
			plugin.getProxy().getConsole().sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&cThis command cannot be run from the console")));
            return;			
		}
		ProxiedPlayer player = (ProxiedPlayer) sender;

        //WITH ARGS
        if(args.length > 0){

            //ADD
            if (args[0].equalsIgnoreCase("add")) {

                // Each subcommand accepts either its specific node or the catch-all "aipp.all".
                // The same pattern repeats for remove, check and reload.
                if (!player.hasPermission("aipp.add") && !player.hasPermission("aipp.all")) {
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&cYou don't has permission for execute this command")));
                    return;
                }

                if (args.length == 4) {
                    String name = args[2];
                    String ip = args[3];
                    
                    //Switch add
                    if (args[1].equalsIgnoreCase("account")) {
    
                        //Is player Connect?
                        ProxiedPlayer target = BungeeCord.getInstance().getPlayer(name);
                        // A new account entry is only created while that player is not connected
                        // to the proxy, so a name that resolves to an online player gets the
                        // "connected" message instead.
                        if (target == null) {
                
                            //Check if player has IP protected
                            if (!plugin.getPlayers().contains("Players.Accountsprotected." + name)) {
                                // The entry does not exist yet at this point, so this fetches
                                // whatever list the store returns for a missing key. That list is
                                // then stored under the account key before the IP is appended.
                                List<String> ips = plugin.getPlayers().getStringList("Players.Accountsprotected." + name);
                                plugin.saveConfig();
                                plugin.getPlayers().set("Players.Accountsprotected." + name, ips);
                                plugin.saveConfig();
    
                                // Re-reads the key after storing and saving, and treats its
                                // absence as a failed write. That case goes to the error branch
                                // instead of reporting success.
                                if (plugin.getPlayers().contains("Players.Accountsprotected." + name)) {
                                    ips.add(ip);
                                    plugin.saveConfig();
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&a---------------------- &2[&a+&2] &a&lADD &a----------------------")));
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fThe &e" + name + " &faccount has been correctly &aprotected")));
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&a----------------------------------------------------")));
                                }else{
                                    // Failure path for a missing entry after the write: a red
                                    // error line, then a separate component that opens a support
                                    // link when clicked and shows "HELP DISCORD" on hover.
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&cERROR &7>> &fThe account has &cnot been added&f, try again or restart the server, if this happens again contact me at")));
                                    TextComponent message = new TextComponent();
                                    message.setText(ChatColor.translateAlternateColorCodes('&', "&5Discord : &7https://discord.gg/example"));
                                    message.setClickEvent(new ClickEvent(ClickEvent.Action.OPEN_URL , "https://discord.gg/example"));
                                    message.setHoverEvent(new HoverEvent (HoverEvent.Action.SHOW_TEXT , new ComponentBuilder("HELP DISCORD").color(ChatColor.DARK_PURPLE).create()));
                                    player.sendMessage(message);
                                }
    
                            }else{
                                // add account never overwrites an existing entry. Extra addresses
                                // for a protected account must go through "add ip".
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&fThis account is already &aprotected&f. Execute this command &b/aipp add ip <PlayerName> <IP> &fto assign it an additional ip.")));
                            }
                        }else{
                            player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fThis player is connected. It is mandatory that the user is disconnected")));
                        }
                        
                    }else if (args[1].equalsIgnoreCase("ip")) {
                        
                        //Is Player has IP Protected
                        if (plugin.getPlayers().contains("Players.Accountsprotected." + name)) {
                            // add ip only works on accounts that already have an entry; unknown
                            // names get the hint at the else branch to use "add account" first.
                            List<String> ips = plugin.getPlayers().getStringList("Players.Accountsprotected." + name);
                            plugin.saveConfig();
        
                            //Check if IP is already listed
                            if (!ips.contains(ip)) {
                                ips.add(ip);
                                // The modified list is written back under the same key and saved,
                                // so the new address is stored in the player data.
                                plugin.getPlayers().set("Players.Accountsprotected." + name, ips);
                                plugin.saveConfig();
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&a---------------------- &2[&a+&2] &a&lADD &a----------------------")));
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fIP &e" + ip + " &fhas been &asuccessfully added &fto the &e" + name + " &faccount")));
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&a----------------------------------------------------")));
                             
                            }else{
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fIP &e" + ip + " &fis already protecting the &e" + name + " &faccount.")));
                            }
                        }else{
                           // Reached when "add ip" names an account with no entry.
                           player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fThis account &cno protect&f. Write &b/aipp add account <PlayerName> <IP> &ffor add &aprotection &fto a account")));
                        }
                    }else{
                        // Reached with four arguments when the second token is neither "account"
                        // nor "ip".
                        player.sendMessage(new TextComponent(ChatColor.translateAlternateColorCodes( '&', " &fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands")));
                    }
                } else {
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&fThe command is &8misspelled&f. Write &b/aipp &fFor see the plugin commands")));
                }
            
            //REMOVE
            }else if (args[0].equalsIgnoreCase("remove")) {
                // Unlike add, the remove branch indexes args before checking its length. Any
                // missing token (for example "/aipp remove" with args.length == 1 reaching
                // args[1]) throws ArrayIndexOutOfBoundsException, and the catch below turns it
                // into the "misspelled" message.
                try{
                    if (!player.hasPermission("aipp.remove") && !player.hasPermission("aipp.all")) {
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&cYou don't has permission for execute this command")));
                        return;
                    }

                    // Matching the second token before the length check is what makes a bare
                    // "/aipp remove" land in the catch block.
                    if (args[1].equalsIgnoreCase("account")) {
                        // remove account takes the name only. With length 2, args[2] throws and is
                        // caught; with length 3 the check passes; with four or more tokens the
                        // "misspelled" message is shown.
                        if (args.length < 4) {
                            String name = args[2];

                            //Check if player has a ip protected
                            if (plugin.getPlayers().contains("Players.Accountsprotected." + name)) {
                                // Setting the account key to null drops the whole entry with all
                                // its addresses, then the change is saved.
                                plugin.getPlayers().set("Players.Accountsprotected." + name, null);
                                plugin.saveConfig();
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&c--------------------- &4[&c-&4] &c&lREMOVE &c--------------------")));
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &e" + name + " &faccount has been successfully &cremoved")));
                                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&c-----------------------------------------------------")));
                               
                            }else{
                               player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&e" + name + "&f account was &cnever protected&f, you can't remove protection from an account that is not protected")));
                            }
                        }else{
                            player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&fThe command is &8misspelled&f. Write &b/aipp &fFor see the plugin commands")));
                        }
                    }else if (args[1].equalsIgnoreCase("ip")){
                        // These reads come before the length check. "/aipp remove ip Bob" (length
                        // 4, last index 3) throws at args[3] and is handled by the catch. Only a
                        // five-token or longer command reaches the else at the "misspelled"
                        // message.
                        String name = args[2];
                        String ip = args[3];
                        
                        if (args.length < 5 ) {

                            //Check if player has a ip protected
                            if (plugin.getPlayers().contains("Players.Accountsprotected." + name)) {
                            
                                // The current list is read, edited and written back below. Nothing
                                // else touches the stored value in between within this method.
                                List<String> ips = plugin.getPlayers().getStringList("Players.Accountsprotected." + name);
                                
                                //Check if IP is protected
                                if (ips.contains(ip)) {
                                    // Removes the first entry equal to the given string. Because
                                    // add ip refuses duplicates, that is normally the only match.
                                    ips.remove(ip);

                                    // The edited list is stored even if it is now empty. The
                                    // account key itself is only cleared by "remove account".
                                    plugin.getPlayers().set("Players.Accountsprotected." + name, ips);
                                    plugin.saveConfig();
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&c--------------------- &4[&c-&4] &c&lREMOVE &c--------------------")));
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fIP &e" + ip + " &fhas been &csuccessfully remove &fto the &e" + name + "&f account")));
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&c-----------------------------------------------------")));
                            
                                }else{
                                    // Reached when the account has an entry but the given address
                                    // is not in its list.
                                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fThe IP &e" + ip + " &fis &cnot protecting &fthis account, you cannot delete the ip of that account")));
                                    
                                }
                            }else{
                               player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&e" + name + "&f account was &cnever protected&f, you can't remove protection from an account that is not protected")));
                            }
                        }else{
                            player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&fThe command is &8misspelled&f. Write &b/aipp &fFor see the plugin commands")));
                        }
                    }else{
                        // Reached when the second token after "remove" is neither "account" nor
                        // "ip".
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&fThe command is &8misspelled&f. Write &b/aipp &fFor see the plugin commands")));
                }

            //CHECK
            }else if (args[0].equalsIgnoreCase("check")) { 
                if (!player.hasPermission("aipp.check") && !player.hasPermission("aipp.all")) {
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&cYou don't has permission for execute this command")));
                    return;
                }

                // check takes exactly one name, e.g. "/aipp check Bob" has args.length == 2.
                if (args.length == 2) {
                    String name = args[1];
                    //Check if player has ip protected
                    if (plugin.getPlayers().contains("Players.Accountsprotected." + name)) {
                        // Lists the stored addresses one per line between the header and footer.
                        // An entry whose list is empty still prints the "protected" header with no
                        // address lines.
                        List<String> ips = plugin.getPlayers().getStringList("Players.Accountsprotected." + name);
                        plugin.saveConfig();
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&6----------------------- &6&lCHECK &6----------------------")));
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &e" + name + " &faccount is &aprotected")));
                        player.sendMessage(new TextComponent(" "));
                        for (int i = 0; i < ips.size(); i++) {
                            String text = ips.get(i);
                            player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &b- &7" + text)));
                        }
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&6-----------------------------------------------------")));
                    }else{
                        // Names with no entry get the same framed layout with a "not protected"
                        // line, so check never changes stored data.
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&6----------------------- &6&lCHECK &6----------------------")));
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &e" + name + " &faccount is &cnot protected")));
                        player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&6-----------------------------------------------------")));
                    }
                }else{
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&fThe command is &8misspelled&f. Write &b/aipp &fFor see the plugin commands")));
                }
           
            //RELOAD 
            }else if (args[0].equalsIgnoreCase("reload")) { 
                if (!player.hasPermission("aipp.reload") && !player.hasPermission("aipp.all")) {
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&cYou don't has permission for execute this command")));
                    return;
                }

                // reload accepts no extra tokens. It asks the plugin to reload its configuration
                // and then save it, then confirms to the player.
                if (args.length == 1) {
                    plugin.reloadConfig();
                    plugin.saveConfig();
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b-----------------------------------------------------")));
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &d&l[&5AIPP&d&l] &fThe configuration has been reloaded correctly &b&k::")));
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b-----------------------------------------------------")));
                }else{
                    player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&fThe command is &8misspelled&f. Write &b/aipp &fFor see the plugin commands")));
                }

            //UNKNOWN SUBCOMMAND
            }else{
                // Any first token other than add, remove, check or reload ends here, after no
                // permission check.
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', " &fThis command &cno exist&f. Write &b/aipp &ffor see the plugin commands.")));
            }

        //NO ARGS
        }else{
            // The help listing is shown to anyone holding at least one of the five command
            // permissions. Holding only one still shows every subcommand's syntax, even those the
            // player cannot run.
            if (player.hasPermission("aipp.add") || player.hasPermission("aipp.remove") || player.hasPermission("aipp.check") || player.hasPermission("aipp.reload") || player.hasPermission("aipp.all")) {
				player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "             &5&o&lAccountIPprotection")));
                player.sendMessage(new TextComponent(" "));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b/aipp &fFor see the plugin commands")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b/aipp reload &fFor recharged the config")));
				player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&a--------------------- &2[&a+&2] &a&lADD &a----------------------")));
				player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b/aipp add account <NameAccount> <IpPlayer>")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "   &fFor &aadd &fprotection to a account")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b/aipp add ip <NameAccount> <IpPlayer> ")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "   &fFor &aadd &fa connection IP to a protected account")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&a-----------------------------------------------------")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&c-------------------- &4[&c-&4] &c&lREMOVE &c---------------------")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b/aipp remove account <NameAccount>")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "   &fTo &cremove &fprotection from this account")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b/aipp remove ip <NameAccount> <IpPlayer>")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "   &fFor &cremove &fa connection IP to a protected account")));
				player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&c-----------------------------------------------------")));
				player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&6----------------------- &6&lCHECK &6----------------------")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&b/aipp check <NameAccount>")));
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "   &fFor check if an account is protected and all IP's allowed")));
				player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&6-----------------------------------------------------")));
            }else{
                // Players with none of the permissions get the same refusal text the subcommands
                // use.
                player.sendMessage(new TextComponent( ChatColor.translateAlternateColorCodes( '&', "&cYou don't has permission for execute this command")));
            }
        }
	}
}
