/*
 * Aligner modes that ThreadModeController uses to choose HISAT2 or BAM thread handling.
 */
package jp.elvera.variationplugins.vcfpipeline;

enum AlignerMode {
	HISAT2,BAM
}
