/**
 * Runs Debian's SnpEff with the {@code snpEff.config} that lies beside this launcher's jar. Debian's
 * SnpEff otherwise reads {@code ~/.snpEff/snpEff.config} or {@code /etc/snpeff/snpEff.config}, while
 * the plug-ins call {@code java -jar <plug-in folder>/snpEff.jar} without {@code -c}.
 */
public final class SnpEffLauncher {
	public static void main(String[] args) throws Exception {
		// The URI decodes escaped characters, such as spaces, in the jar's path.
		var jar = java.nio.file.Path.of(SnpEffLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The caller's arguments keep their order, and -c with the config path goes last.
		var all = java.util.Arrays.copyOf(args, args.length + 2);
		all[args.length] = "-c";
		all[args.length + 1] = jar.resolveSibling("snpEff.config").toString();
		org.snpeff.SnpEff.main(all);
	}
}
