// Stand-in for the host mod's (SLR) procedural dungeon ranks, weakest (E) to strongest (S).
package net.solocraft.dungeon;

public enum ProceduralDungeonRank {
    E, D, C, B, A, S
}
