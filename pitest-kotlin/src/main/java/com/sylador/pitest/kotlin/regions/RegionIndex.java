package com.sylador.pitest.kotlin.regions;

/**
 * Instruction indexes of a region's first and last instruction, both inclusive.
 */
public record RegionIndex(int start, int end) {
}
