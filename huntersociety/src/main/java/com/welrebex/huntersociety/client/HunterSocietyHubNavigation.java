/*
 * Holds the fixed hub navigation layout as immutable data. It has tab lists for the MASTER,
 * RANKER_SOLO and RANKER_MEMBER views, plus primary section bars whose entries point at a tab by
 * its id. Choosing a list and resolving a section's target are left to the code that reads these
 * constants.
 */
package com.welrebex.huntersociety.client;

import java.util.List;

final class HunterSocietyHubNavigation {
    private HunterSocietyHubNavigation() {
    }

    /**
     * id is the key that a section's target refers to, and label is display text only. One id can
     * therefore carry different labels in different lists, as ranking does with Ranking and
     * Rankings.
     */
    record TabSpec(String id, String label) {
    }

    /**
     * target holds a tab id. The section's own id may differ from it, as guild pointing at hunters
     * shows.
     */
    record SectionSpec(String id, String label, String target) {
    }

    /**
     * List.of makes these lists immutable and rejects null entries; within each tab list every id
     * appears once.
     */
    static final List<TabSpec> MASTER_TABS = List.of(
            new TabSpec("overview", "Home"),
            new TabSpec("profile", "My Profile"),
            new TabSpec("hunters", "Hunters"),
            new TabSpec("infirmary", "Infirmary"),
            new TabSpec("teams", "Teams"),
            new TabSpec("gates", "Gates"),
            new TabSpec("emergency", "Emergency"),
            new TabSpec("partnerships", "Partnerships"),
            new TabSpec("recruitment", "Recruit"),
            new TabSpec("transfers", "Transfers"),
            new TabSpec("finances", "Finances"),
            new TabSpec("storage", "Storage"),
            new TabSpec("shop", "Shop"),
            new TabSpec("ranking", "Ranking"),
            new TabSpec("contacts", "Contacts"),
            new TabSpec("headquarters", "Headquarters"),
            new TabSpec("management", "Management"),
            new TabSpec("debug", "Debug"));

    /**
     * Drops the master's guild-management tabs and adds directory, offers, raids and career.
     */
    static final List<TabSpec> RANKER_SOLO_TABS = List.of(
            new TabSpec("overview", "Home"),
            new TabSpec("profile", "My Profile"),
            new TabSpec("ranking", "Rankings"),
            new TabSpec("contacts", "Contacts"),
            new TabSpec("directory", "Guilds"),
            new TabSpec("offers", "Offers"),
            new TabSpec("shop", "Shop"),
            new TabSpec("raids", "Raids"),
            new TabSpec("emergency", "Emergency"),
            new TabSpec("career", "Career"),
            new TabSpec("debug", "Debug"));

    /**
     * Guild access goes through my_guild, my_team and guild_raids instead of the master's hunters,
     * teams and gates.
     */
    static final List<TabSpec> RANKER_MEMBER_TABS = List.of(
            new TabSpec("overview", "Home"),
            new TabSpec("profile", "My Profile"),
            new TabSpec("ranking", "Rankings"),
            new TabSpec("contacts", "Contacts"),
            new TabSpec("my_guild", "My Guild"),
            new TabSpec("my_team", "My Team"),
            new TabSpec("guild_raids", "Guild Raids"),
            new TabSpec("emergency", "Emergency"),
            new TabSpec("partnerships", "Partnerships"),
            new TabSpec("offers", "Offers"),
            new TabSpec("shop", "Shop"),
            new TabSpec("career", "Career"),
            new TabSpec("debug", "Debug"));

    /**
     * Every target names a tab in MASTER_TABS, so switching section lands on an existing tab; keep
     * that true when editing either list.
     */
    static final List<SectionSpec> MASTER_PRIMARY = List.of(
            new SectionSpec("home", "Home", "overview"),
            new SectionSpec("guild", "Guild", "hunters"),
            new SectionSpec("operations", "Operations", "gates"),
            new SectionSpec("emergency", "Emergency", "emergency"),
            new SectionSpec("market", "Market", "shop"),
            new SectionSpec("network", "Rankings", "ranking"));

    /**
     * Has the same six entries in the same order as MASTER_PRIMARY, but it is a separate list, so
     * an edit to one is not reflected in the other.
     */
    static final List<SectionSpec> MASTER_TABLET_PRIMARY = List.of(
            new SectionSpec("home", "Home", "overview"),
            new SectionSpec("guild", "Guild", "hunters"),
            new SectionSpec("operations", "Operations", "gates"),
            new SectionSpec("emergency", "Emergency", "emergency"),
            new SectionSpec("market", "Market", "shop"),
            new SectionSpec("network", "Rankings", "ranking"));

    /**
     * Apart from create_guild, every target here is a tab id in RANKER_SOLO_TABS.
     */
    static final List<SectionSpec> RANKER_REGISTRATION_COMPUTER_PRIMARY = List.of(
            new SectionSpec("register", "Create Guild", "create_guild"),
            new SectionSpec("guild", "Guilds", "directory"),
            new SectionSpec("emergency", "Emergency", "emergency"),
            new SectionSpec("profile", "My Profile", "profile"),
            new SectionSpec("network", "Rankings", "ranking"));

    /**
     * Each target is a tab id in RANKER_SOLO_TABS; career adds a seventh section that the master
     * bars lack.
     */
    static final List<SectionSpec> RANKER_SOLO_PRIMARY = List.of(
            new SectionSpec("home", "Home", "overview"),
            new SectionSpec("guild", "Guilds", "directory"),
            new SectionSpec("operations", "Operations", "raids"),
            new SectionSpec("emergency", "Emergency", "emergency"),
            new SectionSpec("market", "Market", "shop"),
            new SectionSpec("network", "Rankings", "ranking"),
            new SectionSpec("career", "Career", "career"));

    /**
     * Uses the same section ids as the solo bar, but guild and operations point at the member tabs
     * my_guild and guild_raids.
     */
    static final List<SectionSpec> RANKER_MEMBER_PRIMARY = List.of(
            new SectionSpec("home", "Home", "overview"),
            new SectionSpec("guild", "Guild", "my_guild"),
            new SectionSpec("operations", "Operations", "guild_raids"),
            new SectionSpec("emergency", "Emergency", "emergency"),
            new SectionSpec("market", "Market", "shop"),
            new SectionSpec("network", "Rankings", "ranking"),
            new SectionSpec("career", "Career", "career"));

}
