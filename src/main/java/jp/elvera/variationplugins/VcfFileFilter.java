/*
 * Accepts visible, readable regular files whose lowercased name ends in ".vcf" or ".vcf.gz", so
 * "S1.VCF.GZ" is accepted.
 */
package jp.elvera.variationplugins;

import java.io.File;
import java.io.FileFilter;

class VcfFileFilter implements FileFilter
{
    @Override
    public boolean accept(final File pathname)
    {
        final String fname = pathname.getName().toLowerCase();
        return (fname.endsWith(".vcf") || fname.endsWith(".vcf.gz")) && pathname.isFile() && !pathname.isHidden() && pathname.canRead();
    }
}
