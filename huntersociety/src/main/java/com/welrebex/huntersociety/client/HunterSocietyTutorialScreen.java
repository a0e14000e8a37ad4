/*
 * Draws the tutorial book: a chapter list on the left, the selected chapter's wrapped and
 * scrollable text on the right, and a row of footer buttons underneath. The static CHAPTERS list
 * holds all the text. Helpers called every frame pick English or French from the client's selected
 * language and replace key placeholders with the player's current bindings. render, mouseClicked
 * and mouseScrolled each recompute the same panel geometry from the screen size, so click and
 * wheel areas line up with what is drawn only while those formulas match. Chapter completion and
 * progress reset go through HunterSocietyTutorialState, and closing reopens the screen passed in.
 */
package com.welrebex.huntersociety.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Full player tutorial book. Content is bilingual. Hotkeys are
 * shown dynamically from the player's current Controls menu.
 */
public final class HunterSocietyTutorialScreen extends Screen {
    /**
     * Colours are packed ARGB ints as GuiGraphics.fill and drawString take them, with alpha in the
     * top byte. PANEL and PANEL_2 are therefore slightly translucent, while the constants starting
     * with FF are opaque.
     */
    private static final int PANEL = 0xF20A0F18;
    private static final int PANEL_2 = 0xE6141C2A;
    private static final int LINE = 0xFF29415D;
    private static final int ACCENT = 0xFF57C7FF;
    private static final int TEXT = 0xFFE9F5FF;
    private static final int MUTED = 0xFF9AAABD;
    private static final int GOOD = 0xFF69E39A;
    private static final int GOLD = 0xFFFFD36A;

    /**
     * Screen reopened by onClose. This class keeps the reference only for that and never draws it.
     */
    private final Screen parent;
    /**
     * Index into CHAPTERS of the chapter shown on the right. Every assignment keeps it within
     * 0..size-1: the constructor clamps it, sidebar clicks use a loop index, and BACK and NEXT are
     * guarded. So CHAPTERS.get(selected) stays in range.
     */
    private int selected;
    /**
     * Index of the first wrapped line drawn in the content area. It is reset to 0 whenever the
     * chapter changes. It is also clamped against the current maximum on every frame, because a
     * resize or a language switch can shorten the wrapped text below the stored offset.
     */
    private int contentScroll;

    /**
     * One tutorial chapter with parallel English and French text. id is the key passed to
     * HunterSocietyTutorialState for completion, so it must be unique within CHAPTERS. The text
     * fields are read only through the fr()-based selectors below.
     */
    private record Chapter(String id, String enTitle, String frTitle, String enSubtitle, String frSubtitle,
                           List<String> enBody, List<String> frBody) {}

    /**
     * The order of this list is the sidebar order, the BACK/NEXT order and the meaning of the
     * selected index; the last entry is the one whose right-hand button reads FINISH. Paragraphs
     * may contain § formatting codes, which the font renders as colour and style changes. They may
     * also contain the {OPEN_HUB} and {ALLIANCE_MODE} tokens, which are replaced at draw time. The
     * English and French bodies are wrapped separately, so their paragraph counts need not match.
     */
    private static final List<Chapter> CHAPTERS = List.of(
        chapter("getting_started", "Getting Started", "Bien démarrer",
            "Open the Hunter Tablet and understand how SLHS is organized.",
            "Ouvre la Hunter Tablet et comprends comment SLHS est organisé.",
            List.of(
                "Press §b{OPEN_HUB}§r to open the Hunter Tablet. The tutorial always displays your CURRENT keybind, so changing Controls also changes the key shown here.",
                "The Tablet is the central interface for Hunters, Guilds, Gates, Rankings, Career, finances and the other Society systems. Think of it as your portable management terminal.",
                "Use the navigation at the top of the Tablet to change section. The §b?§r button lets you reopen this tutorial whenever you need a reminder.",
                "§6EXAMPLE§r — You meet an interesting Hunter in the world: open §fHunters§r to inspect their rank, class and status. You find a Gate: use §fGates§r / Raid systems to prepare an entry instead of treating it like a normal vanilla structure.",
                "SLHS is a persistent simulation. A Hunter you see today can still have the same name, guild, career, injuries and history later. Guild finances and operations are also stored server-side.",
                "Do not worry about learning everything immediately. Start with Hunters, your Guild and Gates. Contracts, economy and Headquarters become important once you begin managing a Guild.",
                "§bTIP§r — If an option seems unavailable, check your Guild role, Hunter status, distance from the Gate, finances and whether another operation is already using the Hunter or Team."
            ),
            List.of(
                "Appuie sur §b{OPEN_HUB}§r pour ouvrir la Hunter Tablet. Le tutoriel affiche toujours ta touche ACTUELLE : si tu modifies les Controls, la touche indiquée ici change aussi.",
                "La Tablet est l'interface centrale pour les Hunters, Guildes, Gates, Rankings, Career, finances et les autres systèmes de la Society. Considère-la comme ton terminal de gestion portable.",
                "Utilise la navigation en haut de la Tablet pour changer de section. Le bouton §b?§r permet de rouvrir ce tutoriel quand tu veux.",
                "§6EXEMPLE§r — Tu croises un Hunter intéressant : ouvre §fHunters§r pour voir son rang, sa classe et son état. Tu trouves une Gate : utilise les systèmes §fGates§r / Raid pour préparer l'entrée au lieu de la traiter comme une structure vanilla.",
                "SLHS est une simulation persistante. Un Hunter vu aujourd'hui peut garder le même nom, la même guilde, carrière, blessures et histoire plus tard. Les finances et opérations de guilde sont aussi sauvegardées côté serveur.",
                "Tu n'as pas besoin de tout apprendre immédiatement. Commence par les Hunters, ta Guilde et les Gates. Les contrats, l'économie et le Quartier Général deviennent surtout importants quand tu commences à gérer une guilde.",
                "§bASTUCE§r — Si une action semble bloquée, vérifie ton rôle de guilde, l'état du Hunter, ta distance à la Gate, les finances et si une autre opération utilise déjà le Hunter ou la Team."
            )),

        chapter("hunters", "Hunters", "Hunters",
            "Persistent people with careers, injuries, power and history.",
            "Des personnes persistantes avec carrière, blessures, puissance et histoire.",
            List.of(
                "Every managed Hunter has a persistent identity: name, rank, class, power, guild, injuries, reputation and career state. They are not disposable NPCs recreated for each raid.",
                "Common operational states include §fIDLE§r, §fRAIDING§r, §fMINING§r, §fTRAINING§r and §fRECOVERING§r. The state tells you what that Hunter is currently doing.",
                "§6EXAMPLE§r — An A-Rank Healer marked §fRECOVERING§r may be powerful, but should not be considered available for your next Gate until recovery is complete.",
                "Rank describes the Hunter's general level, while Class describes their combat role. A balanced Team often benefits from mixing roles instead of stacking only the highest damage Hunters.",
                "Power is used by several SLHS systems to estimate whether a Hunter or Team is suitable for an operation. Two Hunters with the same letter rank can still have different power and usefulness.",
                "A Hunter can transfer guilds, improve, become injured, request to leave, retire or die. Their profile continues to exist through normal despawns and world reloads.",
                "§6EXAMPLE§r — If a Hunter has been with your Guild for a long time, is well paid and has a good relationship with the Guild, another offer does not automatically mean they will leave.",
                "Before recruiting or deploying someone, check their profile instead of looking only at the rank letter. Status, class, injuries, contract and availability can matter just as much."
            ),
            List.of(
                "Chaque Hunter géré possède une identité persistante : nom, rang, classe, puissance, guilde, blessures, réputation et état de carrière. Ce ne sont pas des NPC jetables recréés pour chaque raid.",
                "Les états courants incluent §fIDLE§r, §fRAIDING§r, §fMINING§r, §fTRAINING§r et §fRECOVERING§r. L'état indique ce que fait actuellement le Hunter.",
                "§6EXEMPLE§r — Un Healer A-Rank marqué §fRECOVERING§r peut être très puissant, mais il ne doit pas être considéré comme disponible pour ta prochaine Gate avant sa récupération.",
                "Le rang représente le niveau général du Hunter, tandis que la Classe décrit son rôle de combat. Une Team équilibrée profite souvent d'un mélange de rôles plutôt que d'empiler uniquement les plus gros dégâts.",
                "La puissance est utilisée par plusieurs systèmes SLHS pour estimer si un Hunter ou une Team convient à une opération. Deux Hunters du même rang peuvent avoir une puissance et une utilité différentes.",
                "Un Hunter peut changer de guilde, progresser, être blessé, demander à partir, prendre sa retraite ou mourir. Son profil continue d'exister malgré les despawns et rechargements du monde.",
                "§6EXEMPLE§r — Si un Hunter est dans ta Guilde depuis longtemps, correctement payé et possède une bonne relation avec elle, recevoir une meilleure offre ne signifie pas automatiquement qu'il partira.",
                "Avant de recruter ou déployer quelqu'un, consulte son profil au lieu de regarder uniquement la lettre de rang. État, classe, blessures, contrat et disponibilité peuvent compter tout autant."
            )),

        chapter("guilds", "Guilds & Roles", "Guildes & rôles",
            "Membership, permissions and the difference between rank and authority.",
            "Membres, permissions et différence entre puissance et autorité.",
            List.of(
                "A real player can belong to one active Guild at a time, including an NPC-led Guild. Membership persists even while that player is offline.",
                "Guild roles are: §fRecruit → Member → Senior Hunter → Elite Hunter → Officer → Vice Guild Master → Guild Master§r.",
                "§6IMPORTANT§r — Guild Role is NOT Hunter Rank. Hunter Rank represents combat standing; Guild Role represents authority inside the organization.",
                "§6EXAMPLE§r — An S-Rank player can still be a normal §fMember§r with no management permissions, while a lower-rank veteran may be an §fOfficer§r trusted to help run the Guild.",
                "Depending on permissions, leadership can invite or remove members, approve applications, promote/demote members and transfer Guild Master leadership.",
                "Player-led Guilds intentionally keep human control over major decisions. SLHS should not silently reorganize your Teams or accept important career decisions for you.",
                "NPC-led Guilds can make their own decisions. A Ranker can therefore apply, request a transfer or progress inside a Guild without becoming its owner.",
                "§bTIP§r — If you suddenly gain leadership, check Teams, finances and current operations first. Becoming Guild Master gives authority, but it also gives responsibility for payroll and deployments."
            ),
            List.of(
                "Un vrai joueur ne peut appartenir qu'à une seule guilde active à la fois, y compris une guilde dirigée par des NPC. L'appartenance persiste même quand le joueur est hors ligne.",
                "Les rôles sont : §fRecruit → Member → Senior Hunter → Elite Hunter → Officer → Vice Guild Master → Guild Master§r.",
                "§6IMPORTANT§r — Le rôle de Guilde n'est PAS le rang du Hunter. Le rang représente sa puissance/statut de combat ; le rôle représente son autorité dans l'organisation.",
                "§6EXEMPLE§r — Un joueur S-Rank peut rester simple §fMember§r sans permissions de gestion, alors qu'un vétéran moins puissant peut être §fOfficer§r et aider à diriger la Guilde.",
                "Selon les permissions, le leadership peut inviter ou retirer des membres, accepter des candidatures, promouvoir/rétrograder et transférer le rôle de Guild Master.",
                "Les guildes dirigées par un joueur gardent volontairement le contrôle humain des décisions importantes. SLHS ne doit pas réorganiser silencieusement tes Teams ou accepter des décisions de carrière à ta place.",
                "Les guildes dirigées par des NPC peuvent prendre leurs propres décisions. Un Ranker peut donc candidater, demander un transfert ou progresser dans une Guilde sans en devenir propriétaire.",
                "§bASTUCE§r — Si tu deviens soudainement leader, vérifie d'abord les Teams, les finances et les opérations en cours. Être Guild Master donne du pouvoir, mais aussi la responsabilité de la paie et des déploiements."
            )),

        chapter("teams", "Guild Teams", "Guild Teams",
            "Build persistent raid groups with real players and NPC Hunters.",
            "Crée des groupes de raid persistants avec joueurs réels et NPC Hunters.",
            List.of(
                "Guild Teams such as Alpha, Beta and Gamma are persistent groups. Their members stay assigned until leadership or the career system changes that assignment.",
                "Real players remain assigned while offline and are shown as §7ABSENT§r. They stay in the Team roster but are NOT counted as available raid participants until they reconnect.",
                "§6EXAMPLE§r — Team Alpha has 5 members: you + 4 NPC Hunters. While you are online, the Team has 5 available members. If you disconnect, you remain in Alpha but the operation should only count the 4 available NPC Hunters.",
                "Rankers can browse all Teams and request a transfer. In an NPC-led Guild, the NPC leadership can accept or reject the request. In a player-led Guild, management stays manual.",
                "Guild Masters can choose their own Team, move/reorder Teams and sort Hunter lists by §fName§r, §fRank§r or §fClass§r.",
                "§bAuto Organize§r is a manual Guild Master tool. It tries to balance Team size, power and class diversity, including spreading Healers/Tankers instead of stacking everyone in one Team.",
                "§6EXAMPLE§r — If Alpha has three Healers while Beta has none, Auto Organize can try to distribute them more sensibly. You can still manually change the result afterwards.",
                "A Team already deployed on an operation should not be reorganized underneath the active raid. Recall or finish the operation first."
            ),
            List.of(
                "Les Guild Teams comme Alpha, Beta et Gamma sont des groupes persistants. Les membres restent assignés jusqu'à ce que le leadership ou le système de carrière modifie cette affectation.",
                "Les vrais joueurs restent assignés hors ligne et sont affichés §7ABSENT§r. Ils restent dans le roster, mais ne comptent PAS comme participants disponibles avant leur reconnexion.",
                "§6EXEMPLE§r — Team Alpha possède 5 membres : toi + 4 NPC Hunters. Tant que tu es connecté, la Team possède 5 membres disponibles. Si tu te déconnectes, tu restes dans Alpha mais l'opération ne doit compter que les 4 NPC disponibles.",
                "Les Rankers peuvent consulter toutes les Teams et demander un transfert. Dans une guilde NPC, le leadership NPC peut accepter ou refuser. Dans une guilde joueur, la gestion reste manuelle.",
                "Les Guild Masters peuvent choisir leur propre Team, déplacer/réordonner les Teams et trier les Hunters par §fNom§r, §fRang§r ou §fClasse§r.",
                "§bAuto Organize§r est un outil manuel du Guild Master. Il tente d'équilibrer la taille, la puissance et la diversité des classes, notamment en répartissant les Healers/Tankers.",
                "§6EXEMPLE§r — Si Alpha possède trois Healers et Beta aucun, Auto Organize peut essayer de mieux les répartir. Tu peux toujours modifier manuellement le résultat ensuite.",
                "Une Team déjà déployée ne doit pas être réorganisée pendant son opération. Rappelle-la ou termine d'abord l'opération."
            )),

        chapter("gates", "Gates & Raid Parties", "Gates & Raid Parties",
            "Prepare the raid, choose access rules and enter with the right people.",
            "Prépare le raid, choisis les règles d'accès et entre avec les bonnes personnes.",
            List.of(
                "Raid Parties support §fPublic§r, §fGuild Only§r and §fInvite Only§r access. A Party Leader controls the group and a Ready Check makes sure the real players are prepared.",
                "§fPublic§r is for open participation, §fGuild Only§r limits access to your Guild, and §fInvite Only§r is for a controlled group. Choose the mode before expecting other players to join.",
                "Raid Finder does not teleport a player from anywhere in the world. You must physically approach the Gate before joining the actual raid.",
                "Solo entry depends on your power, authorization and server rules. Being allowed to attempt a Gate does not mean the Gate is safe for your current build.",
                "When a Guild Team containing an online real player is deployed, that player now counts toward Team-size requirements and contributes to the Team's deployment power.",
                "§6EXAMPLE§r — A Gate requires 5 members. Team Alpha contains you + 4 available NPC Hunters. While you are online, SLHS correctly treats that as a 5-member Team.",
                "After deployment, the Gate coordinates are sent in chat. Travel there yourself: real players are never replaced by fake NPC copies or automatically teleported just because they belong to the Team.",
                "At the Gate, your deployed NPC Hunters physically wait near the portal with their persistent names and appearances. They are staging for the raid, not newly generated random Hunters.",
                "When you enter, the outside staging manifestations are removed and the same persistent Hunter profiles are materialized inside the dungeon with the raid.",
                "§6FLOW EXAMPLE§r — §fDeploy Alpha → read coordinates → travel to Gate → meet the Team → enter → fight together inside the dungeon.§r",
                "If a Hunter is injured, already deployed, unavailable or the Team is underpowered, the operation may be refused. Fix the actual problem instead of repeatedly clicking Deploy."
            ),
            List.of(
                "Les Raid Parties proposent §fPublic§r, §fGuild Only§r et §fInvite Only§r. Un Party Leader contrôle le groupe et le Ready Check vérifie que les vrais joueurs sont prêts.",
                "§fPublic§r ouvre la participation, §fGuild Only§r limite l'accès à ta Guilde et §fInvite Only§r sert à contrôler précisément le groupe. Choisis le mode avant d'attendre que d'autres joueurs rejoignent.",
                "Le Raid Finder ne téléporte pas un joueur depuis n'importe où dans le monde. Il faut physiquement s'approcher de la Gate avant de rejoindre le vrai raid.",
                "L'entrée Solo dépend de ta puissance, de ton autorisation et des règles serveur. Avoir le droit de tenter une Gate ne signifie pas qu'elle est adaptée à ton build actuel.",
                "Quand une Guild Team contenant un vrai joueur connecté est déployée, ce joueur compte maintenant dans la taille requise et contribue à la puissance de déploiement de la Team.",
                "§6EXEMPLE§r — Une Gate demande 5 membres. Team Alpha contient toi + 4 NPC Hunters disponibles. Tant que tu es connecté, SLHS traite correctement la Team comme une équipe de 5.",
                "Après le déploiement, les coordonnées de la Gate sont envoyées dans le chat. Fais le trajet toi-même : un vrai joueur n'est jamais remplacé par une fausse copie NPC ou téléporté automatiquement juste parce qu'il appartient à la Team.",
                "Devant la Gate, tes NPC Hunters déployés t'attendent physiquement près du portail avec leurs noms et apparences persistantes. Ce ne sont pas de nouveaux Hunters aléatoires.",
                "Quand tu entres, les manifestations temporaires à l'extérieur sont retirées et les mêmes profils persistants sont matérialisés dans le donjon avec le raid.",
                "§6EXEMPLE DE FLOW§r — §fDéployer Alpha → lire les coordonnées → voyager jusqu'à la Gate → retrouver la Team → entrer → combattre ensemble dans le donjon.§r",
                "Si un Hunter est blessé, déjà déployé, indisponible ou si la Team est trop faible, l'opération peut être refusée. Corrige la vraie cause au lieu de spammer Deploy."
            )),

        chapter("alliance", "Alliance Mode", "Mode Alliance",
            "Control temporary allies and understand relationship colors.",
            "Contrôle les alliés temporaires et comprends les couleurs de relation.",
            List.of(
                "Press §b{ALLIANCE_MODE}§r to toggle Alliance Mode. While it is active, right-click a Hunter to add or remove that Hunter as a temporary ally.",
                "The key shown above is your current configured key, not a hard-coded default.",
                "Nameplate colors are local to YOU: §aGREEN = Ally§r, §cRED = Hostile§r, §fWHITE = Neutral§r. Another player can see a different relationship color for the same Hunter.",
                "Hunters from your Guild, Raid Party, Gate operation or emergency situation can become allies automatically. You do not need to manually mark every teammate.",
                "§6EXAMPLE§r — You deploy Team Alpha to a Gate. Those Hunters are part of your operation, so SLHS can automatically treat them as allies and show their names in green.",
                "Temporary alliances are useful outside normal Guild contexts when you want to cooperate with a Hunter without permanently changing their Guild or career.",
                "Alliance status also affects support/healing and friendly-fire logic. It is not only a cosmetic name color.",
                "§bTIP§r — If you only want to inspect or talk to a neutral Hunter, you do not need to mark them as an ally first."
            ),
            List.of(
                "Appuie sur §b{ALLIANCE_MODE}§r pour activer/désactiver le Mode Alliance. Quand il est actif, fais un clic droit sur un Hunter pour l'ajouter ou le retirer des alliés temporaires.",
                "La touche affichée au-dessus est ta touche actuellement configurée, pas une valeur par défaut écrite en dur.",
                "Les couleurs de pseudo sont locales à TON joueur : §aVERT = Allié§r, §cROUGE = Hostile§r, §fBLANC = Neutre§r. Un autre joueur peut voir une autre couleur pour le même Hunter.",
                "Les Hunters de ta Guilde, Raid Party, opération de Gate ou situation d'urgence peuvent devenir alliés automatiquement. Tu n'as pas besoin de marquer manuellement tous tes coéquipiers.",
                "§6EXEMPLE§r — Tu déploies Team Alpha dans une Gate. Ces Hunters font partie de ton opération : SLHS peut donc les considérer automatiquement comme alliés et afficher leurs noms en vert.",
                "Les alliances temporaires sont surtout utiles hors des contextes normaux de Guilde, quand tu veux coopérer avec un Hunter sans changer définitivement sa carrière ou sa guilde.",
                "Le statut d'alliance influence aussi le soin/support et le friendly fire. Ce n'est pas seulement une couleur de pseudo.",
                "§bASTUCE§r — Si tu veux seulement inspecter ou parler à un Hunter neutre, tu n'as pas besoin de le marquer allié avant."
            )),

        chapter("combat_reputation", "Combat & Reputation", "Combat & réputation",
            "Hostility is deliberate: accidents, witnesses and self-defense are handled differently.",
            "L'hostilité est volontaire : accidents, témoins et légitime défense sont différenciés.",
            List.of(
                "SLHS tries to distinguish an accidental hit from a real decision to attack another Hunter. One light accidental hit should not immediately start a full fight.",
                "Repeated direct attack attempts against the same Hunter can trigger a private confirmation before intentional combat begins.",
                "§6EXAMPLE§r — You accidentally clip an allied Hunter with one hit during chaos: their personal relation can drop slightly, but SLHS should not instantly turn the whole area hostile.",
                "If the Hunter attacks you first, self-defense becomes available immediately. You do not need to confirm that you are defending yourself.",
                "After roughly §f30 seconds§r without you landing another offensive hit on that Hunter, the encounter can be considered over and hostility is cleared.",
                "Incidents can contain an aggressor, victim, severity, location and witnesses. Surviving witnesses who were actually aware of the event can report it later.",
                "Severity matters: repeated attacks, serious injury, attempted murder and killing are not treated like one small hit.",
                "Public reputation and personal relationship are related but different. The victim can dislike you even if nobody else witnessed what happened.",
                "§bTIP§r — Green does not mean 'invincible'. It means ally. Be careful with attacks and AOE around Hunters you intend to keep friendly."
            ),
            List.of(
                "SLHS essaie de différencier un coup accidentel d'une vraie décision d'attaquer un autre Hunter. Un petit coup accidentel ne doit pas déclencher immédiatement un combat complet.",
                "Des tentatives d'attaque directes répétées contre le même Hunter peuvent déclencher une confirmation privée avant le début volontaire du combat.",
                "§6EXEMPLE§r — Tu touches accidentellement un Hunter allié une fois dans le chaos : sa relation personnelle peut légèrement baisser, mais SLHS ne doit pas rendre instantanément toute la zone hostile.",
                "Si le Hunter t'attaque en premier, la légitime défense devient immédiatement disponible. Tu n'as pas besoin de confirmer que tu te défends.",
                "Après environ §f30 secondes§r sans nouveau coup offensif de ta part contre ce Hunter, le combat peut être considéré terminé et l'hostilité est supprimée.",
                "Un incident peut contenir agresseur, victime, gravité, lieu et témoins. Les témoins survivants qui ont réellement eu connaissance de l'événement peuvent ensuite le rapporter.",
                "La gravité compte : attaques répétées, blessure grave, tentative de meurtre et meurtre ne sont pas traités comme un petit coup isolé.",
                "La réputation publique et la relation personnelle sont liées mais différentes. La victime peut te détester même si personne d'autre n'a vu ce qui s'est passé.",
                "§bASTUCE§r — Vert ne veut pas dire 'invincible'. Cela signifie allié. Fais attention à tes attaques et AOE autour des Hunters que tu veux garder amicaux."
            )),

        chapter("contracts", "Contracts & Recruitment", "Contrats & recrutement",
            "Recruitment is negotiation, not a guaranteed purchase button.",
            "Le recrutement est une négociation, pas un bouton d'achat garanti.",
            List.of(
                "There are two important cases: a §fFree Agent§r has no current Guild contract, while a §fTransfer§r involves a Hunter who already belongs to another Guild.",
                "Free Agents negotiate §fSalary + Signing Fee + proposed Guild Grade§r. A Transfer additionally requires a §fTransfer Fee§r paid to the selling Guild.",
                "§6EXAMPLE — FREE AGENT§r: offer 12,000 salary + 30,000 signing bonus. The Hunter evaluates whether your Guild, money and career opportunity are attractive enough.",
                "§6EXAMPLE — TRANSFER§r: pay 150,000 to the Hunter's current Guild, then still negotiate the Hunter's own salary/contract. The transfer fee is NOT their salary.",
                "Hunters can enter a §fTHINKING§r state instead of accepting instantly. Salary, bonus, Guild reputation/prestige, financial stability, grade, career opportunity, loyalty, seniority and competing offers can influence the decision.",
                "A rich offer is not always smart. Signing a powerful Hunter is easy to regret if their recurring salary damages your treasury every payroll cycle.",
                "Promotions are not mandatory. A Hunter can refuse an offer to become Guild Master or another leadership role.",
                "Hunters can also request to leave because of retirement, dissatisfaction, salary, inactivity, injuries, conflict or a better opportunity. Leadership handles that request instead of the Hunter simply disappearing."
            ),
            List.of(
                "Il existe deux cas importants : un §fFree Agent§r n'a pas de contrat de Guilde actuel, tandis qu'un §fTransfer§r concerne un Hunter déjà membre d'une autre Guilde.",
                "Un Free Agent négocie §fSalaire + Signing Fee + Grade de Guilde proposé§r. Un Transfer ajoute un §fTransfer Fee§r payé à la guilde vendeuse.",
                "§6EXEMPLE — FREE AGENT§r : proposer 12 000 de salaire + 30 000 de bonus de signature. Le Hunter évalue si ta Guilde, l'argent et la carrière proposée sont assez intéressants.",
                "§6EXEMPLE — TRANSFER§r : payer 150 000 à la Guilde actuelle du Hunter, puis négocier encore le salaire/contrat du Hunter. Le prix du transfert n'est PAS son salaire.",
                "Les Hunters peuvent entrer dans un état §fTHINKING§r au lieu d'accepter immédiatement. Salaire, bonus, réputation/prestige, stabilité financière, grade, opportunité de carrière, loyauté, ancienneté et offres concurrentes peuvent influencer la décision.",
                "Une grosse offre n'est pas toujours intelligente. Signer un Hunter puissant peut devenir un problème si son salaire récurrent détruit ta trésorerie à chaque paie.",
                "Les promotions ne sont pas obligatoires. Un Hunter peut refuser de devenir Guild Master ou d'accepter un autre rôle de leadership.",
                "Les Hunters peuvent aussi demander à partir pour retraite, insatisfaction, salaire, manque d'activité, blessures, conflits ou meilleure opportunité. Le leadership gère la demande au lieu que le Hunter disparaisse simplement."
            )),

        chapter("economy", "Guild Economy", "Économie de guilde",
            "A strong roster only works if the Guild can afford it.",
            "Un roster puissant ne sert à rien si la Guilde ne peut pas le payer.",
            List.of(
                "Guild finances are shared server-side. Recruitment, salaries, Gate operations and mining all use the Guild's real treasury instead of separate money for each member.",
                "Higher-grade and more valuable Hunters generally demand higher salaries. A small Guild cannot sustainably maintain unlimited elite Hunters.",
                "§6EXAMPLE§r — Recruiting three expensive S-Rank Hunters may look like a huge power upgrade, but if payroll is larger than your Guild income, the financial situation will deteriorate over time.",
                "Mining is not free passive income. Mining operations have recurring operating costs that scale with Gate rank and the number of Hunters involved.",
                "The same decision can therefore be good or bad depending on your treasury: a powerful Team may clear difficult content, but it is also expensive to recruit, pay and deploy.",
                "Use the Finances page before large signings, repeated mining operations or major recruitment waves.",
                "§bTIP§r — Keep a reserve. Spending almost 100% of the treasury on one signing leaves no room for salaries, emergency recruitment or operation costs."
            ),
            List.of(
                "Les finances de Guilde sont partagées côté serveur. Recrutement, salaires, opérations de Gate et mining utilisent la vraie trésorerie de la Guilde au lieu d'un argent séparé pour chaque membre.",
                "Les Hunters de grade élevé et de grande valeur demandent généralement des salaires plus élevés. Une petite Guilde ne peut pas maintenir durablement un nombre illimité de Hunters d'élite.",
                "§6EXEMPLE§r — Recruter trois S-Rank très chers ressemble à un énorme gain de puissance, mais si la paie dépasse les revenus de la Guilde, la situation financière va se dégrader avec le temps.",
                "Le mining n'est pas un revenu passif gratuit. Les opérations de mining ont des coûts récurrents qui augmentent avec le rang de Gate et le nombre de Hunters impliqués.",
                "La même décision peut donc être bonne ou mauvaise selon ta trésorerie : une grosse Team peut gérer du contenu difficile, mais elle coûte aussi cher à recruter, payer et déployer.",
                "Consulte la page Finances avant les gros contrats, les opérations de mining répétées ou les vagues de recrutement.",
                "§bASTUCE§r — Garde une réserve. Dépenser presque 100 % de la trésorerie sur une seule signature ne laisse aucune marge pour les salaires, recrutements d'urgence ou coûts d'opération."
            )),

        chapter("hq", "Headquarters", "Quartier général",
            "Turn Guild management into a physical place in the Minecraft world.",
            "Transforme la gestion de Guilde en véritable lieu physique dans le monde.",
            List.of(
                "The §fHQ Planner§r defines the physical Headquarters zone and specialized rooms. The HQ is not only decorative: several systems can use its rooms and terminals.",
                "Available room concepts include §fTraining§r, §fInfirmary§r and §fStorage§r. Plan the Guild around what you actually want to use.",
                "§6EXAMPLE§r — Create an Infirmary area for recovery-related Guild functions, a Training room for progression systems and a Storage room for shared resources.",
                "The §fGuild Computer§r acts as the physical management terminal for features that require Headquarters access.",
                "The §fGuild Storage Linker§r can connect supported containers such as chests, barrels and shulker boxes to Guild storage.",
                "§6EXAMPLE§r — Place or choose a supported container in the HQ, use the linker according to its interaction flow, then use that physical storage as part of the Guild's shared infrastructure.",
                "HQ features are designed so a successful Guild eventually feels like an actual organization with a location, rooms and infrastructure instead of only a collection of menus.",
                "§bTIP§r — You do not need to perfect the Headquarters on day one. Establish the Guild first, then expand the HQ as your economy and roster grow."
            ),
            List.of(
                "Le §fHQ Planner§r définit la zone physique du Quartier Général et ses salles spécialisées. Le QG n'est pas seulement décoratif : plusieurs systèmes peuvent utiliser ses salles et terminaux.",
                "Les salles prévues incluent notamment §fTraining§r, §fInfirmary§r et §fStorage§r. Organise la Guilde selon ce que tu veux réellement utiliser.",
                "§6EXEMPLE§r — Crée une zone Infirmary pour les fonctions liées à la récupération, une salle Training pour les systèmes de progression et une salle Storage pour les ressources partagées.",
                "Le §fGuild Computer§r sert de terminal physique de gestion pour les fonctions qui demandent un accès au Quartier Général.",
                "Le §fGuild Storage Linker§r peut relier des conteneurs compatibles comme les coffres, tonneaux et shulker boxes au stockage de Guilde.",
                "§6EXEMPLE§r — Place ou choisis un conteneur compatible dans le QG, utilise le linker selon son interaction, puis intègre ce stockage physique à l'infrastructure partagée de la Guilde.",
                "Les fonctions de QG sont pensées pour qu'une Guilde développée ressemble à une vraie organisation avec un lieu, des salles et une infrastructure, pas seulement à une collection de menus.",
                "§bASTUCE§r — Tu n'as pas besoin de terminer un QG parfait dès le premier jour. Établis d'abord la Guilde, puis agrandis le QG avec l'économie et le roster."
            ))
    );

    /**
     * Opens on the first chapter.
     */
    public HunterSocietyTutorialScreen(Screen parent) {
        this(parent, 0);
    }

    public HunterSocietyTutorialScreen(Screen parent, int selected) {
        // The screen's title component is a fixed English literal. The visible header is drawn
        // separately in render and does follow the language.
        super(Component.literal("Hunter Society Tutorial"));
        this.parent = parent;
        // Clamps the requested chapter into range, so callers may pass any int. With the ten
        // chapters listed, 15 becomes 9 and -3 becomes 0.
        this.selected = Math.max(0, Math.min(CHAPTERS.size() - 1, selected));
    }

    /**
     * Factory that keeps the long CHAPTERS literal readable. It passes its arguments to the record
     * constructor unchanged and unchecked.
     */
    private static Chapter chapter(String id, String enTitle, String frTitle, String enSub, String frSub,
                                   List<String> enBody, List<String> frBody) {
        return new Chapter(id, enTitle, frTitle, enSub, frSub, enBody, frBody);
    }

    /**
     * Treats any selected language code starting with "fr" as French, for example "fr_fr" or
     * "fr_ca". Every other code, and a null code, falls back to English. It asks the language
     * manager on each call, so a language change shows on the next frame without reopening the
     * screen.
     */
    private static boolean fr() {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        return code != null && code.toLowerCase().startsWith("fr");
    }

    /**
     * Each selector calls fr() again, so one frame queries the language manager many times. Each
     * one returns the French field when fr() is true and the English field otherwise.
     */
    private static String title(Chapter c) { return fr() ? c.frTitle : c.enTitle; }
    private static String subtitle(Chapter c) { return fr() ? c.frSubtitle : c.enSubtitle; }
    private static List<String> body(Chapter c) { return fr() ? c.frBody : c.enBody; }
    /**
     * Inline language choice for the screen's own interface labels, which belong to no Chapter.
     */
    private static String t(String en, String fr) { return fr() ? fr : en; }

    /**
     * Puts the live key names into a paragraph just before it is wrapped. A null or empty
     * paragraph yields "", so font.split always receives a string.
     */
    private static String resolveDynamicKeys(String text) {
        if (text == null || text.isEmpty()) return "";
        // Each token is replaced wherever it occurs. Both key mappings are looked up even when the
        // paragraph contains neither token.
        return text
            .replace("{OPEN_HUB}", currentKeyName(HunterSocietyClient.OPEN_HUB))
            .replace("{ALLIANCE_MODE}", currentKeyName(HunterSocietyClient.ALLIANCE_MODE));
    }

    /**
     * Turns a key mapping into the label the Controls menu shows for its current binding. A
     * missing mapping and a blank label both become "?", so the placeholder never leaves a gap in
     * the sentence.
     */
    private static String currentKeyName(KeyMapping mapping) {
        if (mapping == null) return "?";
        String name = mapping.getTranslatedKeyMessage().getString();
        return name == null || name.isBlank() ? "?" : name;
    }

    /**
     * Covers the whole screen with one translucent, near-black fill in place of the base Screen
     * background drawing.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xB8000307);
    }

    /**
     * Repaints the whole frame on each call: panel chrome, header progress, sidebar, the scrolled
     * chapter text with its scrollbar, then the footer buttons. The only state it changes is
     * contentScroll, which it writes back clamped.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Calls the base Screen background directly, not this class's override, before the panel
        // is painted over it.
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        Font font = Minecraft.getInstance().font;

        // The panel keeps a 10 px margin, is capped at 900x520 and is then centred. For example, a
        // 600x340 scaled screen gives a 580x320 panel at (10, 10).
        int panelW = Math.min(900, width - 20);
        int panelH = Math.min(520, height - 20);
        int x = (width - panelW) / 2;
        int y = (height - panelH) / 2;
        // Sidebar width is a quarter of the panel, held between 174 and 230. A 900 px panel gives
        // 225; a 580 px panel gives 145, which is raised to 174.
        int sidebarW = Math.min(230, Math.max(174, panelW / 4));

        // The outer fill, one pixel larger on each side, forms the border. Each later fill
        // overlays the previous one: panel body, 42 px header band, accent stripe, header divider
        // and sidebar divider.
        graphics.fill(x - 1, y - 1, x + panelW + 1, y + panelH + 1, 0xDD315F7C);
        graphics.fill(x, y, x + panelW, y + panelH, PANEL);
        graphics.fill(x, y, x + panelW, y + 42, PANEL_2);
        graphics.fill(x, y, x + 4, y + 42, ACCENT);
        graphics.fill(x, y + 41, x + panelW, y + 42, LINE);
        graphics.fill(x + sidebarW, y + 42, x + sidebarW + 1, y + panelH, LINE);

        // The § prefix makes the header aqua and bold, whatever colour argument is passed.
        graphics.drawString(font, "§b§lHUNTER SOCIETY — " + t("TUTORIALS", "TUTORIELS"), x + 16, y + 16, TEXT, false);
        // Completion count is fetched every frame, so the progress text follows marks made in
        // mouseClicked at once.
        int complete = completedCount();
        // Produces, for example, "3/10 chapters completed" when three of the ten chapter ids are
        // marked.
        String progress = complete + "/" + CHAPTERS.size() + " " + t("chapters completed", "chapitres terminés");
        // Right-aligned by subtracting the measured text width from the panel's right edge less a
        // 16 px margin.
        graphics.drawString(font, progress, x + panelW - 16 - font.width(progress), y + 16, MUTED, false);

        // Sidebar. Row height is clamped so all chapters fit even on small GUI scales.
        int listY = y + 52;
        // The panel height minus header and footer space is shared across the chapters, then held
        // between 24 and 34 px. A 520 px panel gives 418/10 = 41, which is capped to 34. A 300 px
        // panel gives 19, which is raised to 24. mouseClicked repeats this formula for its hit
        // tests.
        int rowH = Math.max(24, Math.min(34, (panelH - 102) / CHAPTERS.size()));
        for (int i = 0; i < CHAPTERS.size(); i++) {
            Chapter c = CHAPTERS.get(i);
            // Rows stack downward from y + 52, so row i starts at y + 52 + i * rowH.
            int ry = listY + i * rowH;
            boolean active = i == selected;
            // The hover area is the row less a 3 px gap at the bottom. This matches the highlight
            // fill below and the click area in mouseClicked.
            boolean hover = inside(mouseX, mouseY, x + 8, ry, sidebarW - 16, rowH - 3);
            // The active row keeps the stronger highlight even while hovered. Only inactive rows
            // show the lighter hover tint.
            if (active || hover) graphics.fill(x + 8, ry, x + sidebarW - 8, ry + rowH - 3, active ? 0xD91C3C52 : 0x77172A39);
            if (active) graphics.fill(x + 8, ry, x + 11, ry + rowH - 3, ACCENT);
            // Completion is asked per chapter on every frame, so the tick marks follow
            // HunterSocietyTutorialState as soon as it changes.
            boolean done = HunterSocietyTutorialState.isChapterComplete(c.id);
            graphics.drawString(font, done ? "§a✓" : "§7○", x + 16, ry + 7, done ? GOOD : MUTED, false);
            // Titles start 34 px into the panel and are cut to sidebarW - 54 px, so they end 20 px
            // before the sidebar divider.
            graphics.drawString(font, fit(font, title(c), sidebarW - 54), x + 34, ry + 7, active ? TEXT : MUTED, false);
        }

        // Content
        Chapter c = CHAPTERS.get(selected);
        // The content column starts 22 px right of the sidebar divider and keeps 22 px free on the
        // right, hence the 44 subtracted from the width.
        int cx = x + sidebarW + 22;
        int cw = panelW - sidebarW - 44;
        // The chapter title is drawn unclipped; only the subtitle below is shortened with fit.
        graphics.drawString(font, "§f§l" + title(c), cx, y + 58, TEXT, false);
        graphics.drawString(font, fit(font, subtitle(c), cw), cx, y + 76, MUTED, false);
        // One-pixel divider under the subtitle. The scroll hint, when present, is drawn just below
        // it at y + 99.
        graphics.fill(cx, y + 96, cx + cw, y + 97, LINE);

        // Scrollable text sits between y + 110, under the divider, and 52 px above the panel
        // bottom, which keeps it above the footer buttons at panelH - 38.
        int contentTop = y + 110;
        int contentBottom = y + panelH - 52;
        int lineHeight = 12;
        // Text is wrapped 12 px narrower than the column, leaving room for the scrollbar at the
        // column's right edge. Wrapping is redone every frame, so language and key-binding changes
        // appear immediately.
        List<FormattedCharSequence> contentLines = wrappedContent(font, c, cw - 12);
        int visibleLines = visibleLineCapacity(contentTop, contentBottom, lineHeight);
        // The number of lines that do not fit is the scroll range. For example, 45 wrapped lines
        // with room for 30 allow offsets 0..15. Text that fits gives 0, which hides the scrollbar.
        int maxScroll = Math.max(0, contentLines.size() - visibleLines);
        // The clamp is needed here as well as in mouseScrolled, because enlarging the window or
        // switching language can shrink maxScroll below the stored offset.
        contentScroll = Math.max(0, Math.min(contentScroll, maxScroll));

        int ty = contentTop;
        // Drawing starts at the scroll offset. It stops at the end of the list, or once the next
        // line would start at or below contentBottom, so a line that starts just above the bottom
        // is still drawn in full.
        for (int i = contentScroll; i < contentLines.size() && ty < contentBottom; i++, ty += lineHeight) {
            FormattedCharSequence line = contentLines.get(i);
            // Null entries are the paragraph separators from wrappedContent. Skipping them still
            // advances ty, which leaves one blank line between paragraphs.
            if (line != null) graphics.drawString(font, line, cx, ty, TEXT, false);
        }

        if (maxScroll > 0) {
            // The 2 px track sits 4 px in from the column's right edge, inside the 12 px that the
            // wrap width leaves free.
            int trackX = cx + cw - 4;
            int trackTop = contentTop;
            int trackH = contentBottom - contentTop;
            graphics.fill(trackX, trackTop, trackX + 2, trackTop + trackH, 0x66304458);
            // Thumb length is proportional to the visible share of the text, at least 18 px and at
            // most the whole track. A 358 px track showing 30 of 45 lines gives round(358 * 30 /
            // 45) = 239 px.
            int thumbH = Math.max(18, Math.min(trackH,
                (int) Math.round(trackH * ((double) visibleLines / (double) contentLines.size()))));
            // Track the real scroll range exactly: top at 0, bottom when maxScroll is reached.
            int thumbTravel = Math.max(0, trackH - thumbH);
            // Both ends are pinned so rounding cannot leave a gap at the top or bottom. Continuing
            // the example, travel is 358 - 239 = 119 px, and offset 6 of 15 puts the thumb
            // round(0.4 * 119) = 48 px down.
            int thumbY = contentScroll <= 0
                ? trackTop
                : contentScroll >= maxScroll
                    ? trackTop + thumbTravel
                    : trackTop + (int) Math.round(((double) contentScroll / (double) maxScroll) * thumbTravel);
            // The thumb is 4 px wide, one pixel past the track on each side, so it stays visible
            // over the track.
            graphics.fill(trackX - 1, thumbY, trackX + 3, thumbY + thumbH, ACCENT);
            // The wheel hint appears only when the text can scroll. It is right-aligned under the
            // divider, 10 px in from the column edge.
            String hint = t("Mouse wheel to scroll", "Molette pour défiler");
            graphics.drawString(font, hint, cx + cw - 10 - font.width(hint), y + 99, MUTED, false);
        }

        // Footer buttons
        int by = y + panelH - 38;
        // Spans the sidebar width less 10 px on each side; mouseClicked tests the same rectangle.
        drawButton(graphics, x + 10, by, sidebarW - 20, 24, t("RESET PROGRESS", "RÉINITIALISER"), mouseX, mouseY, false);
        int navX = cx;
        // BACK is drawn enabled only past the first chapter, which mirrors the selected > 0 guard
        // in mouseClicked.
        drawButton(graphics, navX, by, 76, 24, t("BACK", "PRÉC."), mouseX, mouseY, selected > 0);
        int closeW = 72;
        // The mark-complete button gets the width left between BACK and the right-hand button,
        // less gaps, held to 120..180. With a 900 px panel, cw is 631 and the remainder is 465, so
        // the width is 180.
        int doneW = Math.max(120, Math.min(180, cw - 76 - closeW - 18));
        // Right-aligned 8 px left of the right-hand button. In the same example it starts at cx +
        // 631 - 72 - 8 - 180 = cx + 371.
        int doneX = cx + cw - closeW - 8 - doneW;
        // The label changes to COMPLETED once the chapter is marked. The button stays enabled, and
        // clicking it again marks the chapter again.
        boolean currentDone = HunterSocietyTutorialState.isChapterComplete(c.id);
        drawButton(graphics, doneX, by, doneW, 24,
            currentDone ? t("COMPLETED", "TERMINÉ") : t("COMPLETE CHAPTER", "TERMINER LE CHAPITRE"),
            mouseX, mouseY, true);
        // On the last chapter the right-hand button reads FINISH, and mouseClicked closes the
        // screen there instead of advancing.
        drawButton(graphics, cx + cw - closeW, by, closeW, 24,
            (selected == CHAPTERS.size() - 1 ? t("FINISH", "FIN") : t("NEXT", "SUIV.")), mouseX, mouseY, true);
    }

    /**
     * Ceiling division, so a line that only partly fits still counts: a 358 px area with 12 px
     * lines gives (358 + 11) / 12 = 30. The Math.max guards keep a collapsed or inverted area at
     * one line, so the scroll range never uses a capacity of zero.
     */
    private static int visibleLineCapacity(int top, int bottom, int lineHeight) {
        int height = Math.max(1, bottom - top);
        return Math.max(1, (height + lineHeight - 1) / lineHeight);
    }

    /**
     * Builds the flat list of display lines for one chapter: each paragraph is resolved, wrapped,
     * then followed by a null separator. The wrap width is at least 80 px, so a very narrow column
     * still gives usable lines. Eight paragraphs of three lines each produce 24 text lines plus 7
     * separators, 31 entries in all.
     */
    private static List<FormattedCharSequence> wrappedContent(Font font, Chapter chapter, int width) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String paragraph : body(chapter)) {
            String resolvedParagraph = resolveDynamicKeys(paragraph);
            lines.addAll(font.split(Component.literal(resolvedParagraph), Math.max(80, width)));
            lines.add(null); // null marks a blank line between paragraphs
        }
        // Drops the separator after the last paragraph. An empty body leaves the list empty, and
        // nothing is removed.
        if (!lines.isEmpty()) lines.remove(lines.size() - 1);
        return lines;
    }

    /**
     * Gathers every chapter id in list order and lets HunterSocietyTutorialState count how many
     * are complete. The id list is rebuilt on each call, which includes once per frame from
     * render.
     */
    private int completedCount() {
        List<String> ids = new ArrayList<>();
        for (Chapter c : CHAPTERS) ids.add(c.id);
        return HunterSocietyTutorialState.completedCount(ids);
    }

    /**
     * Shared button painter. The enabled flag only changes colours and turns off the hover tint.
     * Whether a click does anything is decided separately in mouseClicked, from the same
     * rectangles.
     */
    private void drawButton(GuiGraphics g, int x, int y, int w, int h, String label, int mx, int my, boolean enabled) {
        boolean hover = enabled && inside(mx, my, x, y, w, h);
        // Three background states: disabled, hovered and idle. The disabled colour wins because
        // hover is already false when enabled is false.
        int bg = !enabled ? 0xFF111922 : hover ? 0xFF285E7A : 0xFF19384D;
        g.fill(x, y, x + w, y + h, bg);
        // The bottom 2 px strip uses the accent colour for enabled buttons and the divider colour
        // otherwise.
        g.fill(x, y + h - 2, x + w, y + h, enabled ? ACCENT : LINE);
        Font font = Minecraft.getInstance().font;
        // The label is cut to leave 4 px of padding on each side.
        String shown = fit(font, label, w - 8);
        // Centred horizontally, with Math.max keeping at least 4 px on the left. (h - 8) / 2
        // centres the 8 px glyph height, which gives 8 px for a 24 px button.
        int textX = x + Math.max(4, (w - font.width(shown)) / 2);
        g.drawString(font, shown, textX, y + (h - 8) / 2, enabled ? TEXT : MUTED, false);
    }

    /**
     * Shortens text to maxWidth by removing one character at a time from the end until the text
     * plus "..." fits. Null becomes "", and text that already fits is returned unchanged. If even
     * "..." alone is too wide, the loop empties raw and "..." is returned anyway, wider than
     * maxWidth.
     */
    private static String fit(Font font, String text, int maxWidth) {
        if (text == null) return "";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "...";
        String raw = text;
        while (!raw.isEmpty() && font.width(raw + ellipsis) > maxWidth) {
            raw = raw.substring(0, raw.length() - 1);
        }
        return raw + ellipsis;
    }

    /**
     * Half-open rectangle test: the left and top edges count as inside, but x + w and y + h do
     * not, so two areas that touch never both match one point.
     */
    private static boolean inside(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Handles left clicks on the sidebar rows and the four footer buttons, each a rectangle
     * recomputed from the current screen size.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons go straight to the base Screen
        // handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        // These layout values repeat the ones in render and must change with them, since the hit
        // tests below assume the drawn positions.
        int panelW = Math.min(900, width - 20);
        int panelH = Math.min(520, height - 20);
        int x = (width - panelW) / 2;
        int y = (height - panelH) / 2;
        int sidebarW = Math.min(230, Math.max(174, panelW / 4));
        int listY = y + 52;
        int rowH = Math.max(24, Math.min(34, (panelH - 102) / CHAPTERS.size()));
        // Tests run in order and return on the first hit, so a sidebar row takes precedence over
        // any footer area it overlaps.
        for (int i = 0; i < CHAPTERS.size(); i++) {
            int ry = listY + i * rowH;
            if (inside(mouseX, mouseY, x + 8, ry, sidebarW - 16, rowH - 3)) {
                // Selecting a row, even the current one, scrolls the text back to the top.
                selected = i; contentScroll = 0; return true;
            }
        }
        int by = y + panelH - 38;
        // Reset is handed to HunterSocietyTutorialState; the selected chapter and the scroll
        // offset stay as they are.
        if (inside(mouseX, mouseY, x + 10, by, sidebarW - 20, 24)) { HunterSocietyTutorialState.reset(); return true; }
        int cx = x + sidebarW + 22;
        int cw = panelW - sidebarW - 44;
        // The hit test is combined with the selected > 0 guard, so a click on BACK at the first
        // chapter falls through to the tests below.
        if (inside(mouseX, mouseY, cx, by, 76, 24) && selected > 0) { selected--; contentScroll = 0; return true; }
        int closeW = 72;
        // Same width and position as the mark-complete button drawn in render.
        int doneW = Math.max(120, Math.min(180, cw - 76 - closeW - 18));
        int doneX = cx + cw - closeW - 8 - doneW;
        // Marks only the current chapter, and marks the whole tutorial once the count reaches the
        // chapter total. It neither moves to another chapter nor closes the screen.
        if (inside(mouseX, mouseY, doneX, by, doneW, 24)) {
            HunterSocietyTutorialState.completeChapter(CHAPTERS.get(selected).id);
            if (completedCount() >= CHAPTERS.size()) HunterSocietyTutorialState.completeTutorial();
            return true;
        }
        // NEXT/FINISH also marks the current chapter before moving on, so reading straight through
        // marks every chapter in turn.
        if (inside(mouseX, mouseY, cx + cw - closeW, by, closeW, 24)) {
            HunterSocietyTutorialState.completeChapter(CHAPTERS.get(selected).id);
            if (selected < CHAPTERS.size() - 1) { selected++; contentScroll = 0; }
            else { HunterSocietyTutorialState.completeTutorial(); onClose(); }
            return true;
        }
        // Clicks that hit nothing fall back to the base Screen handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }


    /**
     * Scrolls the chapter text by three wrapped lines per wheel event while the pointer is over
     * the text column.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Recomputes the content rectangle with render's formulas, so the wheel acts only over the
        // text column.
        int panelW = Math.min(900, width - 20);
        int panelH = Math.min(520, height - 20);
        int x = (width - panelW) / 2;
        int y = (height - panelH) / 2;
        int sidebarW = Math.min(230, Math.max(174, panelW / 4));
        int cx = x + sidebarW + 22;
        int cw = panelW - sidebarW - 44;
        int contentTop = y + 110;
        int contentBottom = y + panelH - 52;
        int lineHeight = 12;
        if (inside(mouseX, mouseY, cx, contentTop, cw, contentBottom - contentTop)) {
            Font font = Minecraft.getInstance().font;
            // Rewraps the selected chapter to get the same line count and scroll range that render
            // uses.
            List<FormattedCharSequence> lines = wrappedContent(font, CHAPTERS.get(selected), cw - 12);
            int visibleLines = visibleLineCapacity(contentTop, contentBottom, lineHeight);
            int maxScroll = Math.max(0, lines.size() - visibleLines);
            if (maxScroll > 0) {
                // Only the sign of scrollY matters. A positive value, wheel up, moves three lines
                // toward the top; a negative value moves three lines further down. The result is
                // clamped to 0..maxScroll.
                int delta = scrollY > 0 ? -3 : scrollY < 0 ? 3 : 0;
                contentScroll = Math.max(0, Math.min(maxScroll, contentScroll + delta));
                // The event is consumed only when the text can scroll; otherwise it goes to the
                // base handler.
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Shows the parent screen again instead of returning to the game; a null parent leaves no
     * screen open.
     */
    @Override public void onClose() { Minecraft.getInstance().setScreen(parent); }
}
