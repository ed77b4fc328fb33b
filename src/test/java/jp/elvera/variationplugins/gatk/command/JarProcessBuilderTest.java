/*
 * Checks that JarProcessBuilder turns a java executable, a jar and a tool with its arguments into
 * a fixed java command line carrying samjdk and GATK system properties. It also checks that the
 * process gets two environment variables and starts in the java executable's folder. The other
 * tests check that a builder with no tool argument is refused, that javaVersion returns the
 * runtime's version text, and that PythonProcessBuilder refuses a blank python path with an
 * IOException.
 */
package jp.elvera.variationplugins.gatk.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarProcessBuilderTest {

	/**
	 * The test JVM's own java binary, so the command points at an executable that exists on
	 * whatever machine runs the test.
	 */
	private static final Path JAVA = Path.of(System.getProperty("java.home"), "bin", "java");

	@Test
	void commandRunsTheJarWithFixedOptionsAndEnvironment(@TempDir Path dir) throws IOException {
		Path jar = Files.createFile(dir.resolve("gatk-local.jar"));
		// The arguments are a Path and an Integer, not strings; the expected command shows they
		// are rendered with toString. The value 9 given after --COMPRESSION_LEVEL also appears as
		// -Dsamjdk.compression_level=9 ahead of -jar.
		var builder = new JarProcessBuilder(JAVA, jar, "MergeVcfs", "--INPUT", dir.resolve("a.vcf.gz"), "--COMPRESSION_LEVEL", 9);

		List<String> command = builder.getCommand();

		assertEquals(List.of(JAVA.toString(), "-Dsamjdk.use_async_io_read_samtools=false",
				"-Dsamjdk.use_async_io_write_samtools=true", "-Dsamjdk.use_async_io_write_tribble=false",
				"-Dsamjdk.compression_level=9", "-DGATK_STACKTRACE_ON_USER_EXCEPTION=true", "-jar", jar.toString(),
				"MergeVcfs", "--INPUT", dir.resolve("a.vcf.gz").toString(), "--COMPRESSION_LEVEL", "9"), command);
		var processBuilder = builder.createBuilder();
		assertEquals("true", processBuilder.environment().get("NO_GCE_CHECK"));
		assertEquals("true", processBuilder.environment().get("SUPPRESS_GCLOUD_CREDS_WARNING"));
		// The working directory is JAVA.getParent(), the bin folder that holds java.
		assertEquals(JAVA.getParent().toFile(), processBuilder.directory());
	}

	@Test
	void requiresAToolArgument(@TempDir Path dir) throws IOException {
		Path jar = Files.createFile(dir.resolve("gatk-local.jar"));

		// Only java and the jar are given, with no tool name after them.
		assertThrows(IllegalArgumentException.class, () -> new JarProcessBuilder(JAVA, jar));
	}

	@Test
	void javaVersionRunsJava() {
		assertTrue(JarProcessBuilder.javaVersion(JAVA).contains("version"));
	}

	@Test
	void pythonBuilderRefusesABlankPython(@TempDir Path dir) {
		assertThrows(IOException.class, () -> new PythonProcessBuilder(JAVA,
				dir.resolve("genome"), dir.resolve("out.fasta"), " "));
	}
}
