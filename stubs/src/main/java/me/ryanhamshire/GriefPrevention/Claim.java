// Stand-in for GriefPrevention: a land claim.
package me.ryanhamshire.GriefPrevention;

public record Claim(String getName) {
}
