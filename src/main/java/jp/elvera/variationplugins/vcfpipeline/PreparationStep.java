package jp.elvera.variationplugins.vcfpipeline;

/** Preparation run inside a task attempt before the task itself is called. */
@FunctionalInterface
interface PreparationStep { void run(); }
