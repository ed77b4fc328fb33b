/*
 * Builds a Java command line that runs a JAR with fixed htsjdk/GATK system properties and the
 * caller's arguments, with wsl first on Windows. createBuilder adds two environment variables on
 * top of the interface's default builder. The working directory starts as the Java executable's
 * folder and can be replaced with setWorkingDirectory. Two static helpers run java once each and
 * return its combined output as text, or Unknown if the run fails.
 */
package jp.elvera.variationplugins.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import jp.elvera.framework.rnaseq.WslUtils;
import jp.elvera.framework.rnaseq.external.IPipelineProcessBuilder;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;

/**
 * JARファイルを実行するJavaプロセスを構築するヘルパー。
 * パイプライン共通ライブラリの IPipelineProcessBuilder を実装。コンストラクタで与えたコマンドを使用して Process を作成。
 */
public class JarProcessBuilder implements IPipelineProcessBuilder {
    private final Path executable;
    private final Path jar;
    /**
     * Caller arguments kept in order; Path entries are converted with transformPath and all others
     * with Objects.toString, so a null entry becomes the text null.
     */
    private final List<Object> arguments;
    /**
     * Not final, because setWorkingDirectory may replace it; getWorkingDirectory returns the
     * current value.
     */
    private Path workingDirectory;

    /**
     * 実行ファイル、JAR、引数からクラスを生成
     *
     * @param executable 実行可能ファイル。Javaの実行ファイルのパス
     * @param jar JARファイルのパス
     * @param arguments プロセスのコマンド
     */
    public JarProcessBuilder(final Path executable, final Path jar, final Object... arguments) {
        super();

        Validate.notNull(executable, "executable is null");
        Validate.isTrue(Files.isExecutable(executable), "executable is not executable: %s", executable);
        Validate.notNull(jar, "jar is null");
        Validate.isTrue(Files.isReadable(jar), "jar is not readable: %s", jar);
        Validate.isTrue(Files.isRegularFile(jar), "jar is not a file: %s", jar);
        // A null or zero-length arguments array is rejected with an exception, so at least one
        // argument always follows the JAR path.
        Validate.notEmpty(arguments, "command is null or empty");

        this.executable = executable;
        this.jar = jar;
        // Arrays.asList gives a fixed-size list backed by the passed array.
        this.arguments = Arrays.asList(arguments);
        // 実行可能ファイルの親ディレクトリ
        this.workingDirectory = executable.getParent();
    }

    /**
     * プロセス生成のためにビルダーを返す
     *
     * @return Process を作成するための ProcessBuilder オブジェクトを返す
     */
    @Override
    public ProcessBuilder createBuilder() {
        // The variables are put into the builder's own environment map, so they apply to the
        // launched process and not to this JVM.
        final ProcessBuilder builder = IPipelineProcessBuilder.super.createBuilder();
        // Google Cloud 関連のチェックと警告を抑止する
        builder.environment().put("NO_GCE_CHECK", "true");
        builder.environment().put("SUPPRESS_GCLOUD_CREDS_WARNING", "true");
        return builder;
    }

    /**
     * プロセスのコマンド（File や Enum の文字列表現）を返す
     *
     * @return プロセスのコマンドのリスト（Windowsの場合は先頭に "wsl" が付く）
     */
    @Override
    public List<String> getCommand() {
        final List<String> command = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("wsl");
        }
        command.add(transformPath(this.executable));

        // htsjdk / GATK 向けのシステムプロパティ
        command.add("-Dsamjdk.use_async_io_read_samtools=false");
        command.add("-Dsamjdk.use_async_io_write_samtools=true");
        command.add("-Dsamjdk.use_async_io_write_tribble=false");
        // Level 9 is the highest deflate level, giving smaller output at the cost of speed.
        command.add("-Dsamjdk.compression_level=9");
        command.add("-DGATK_STACKTRACE_ON_USER_EXCEPTION=true");

        // command構築
        command.add("-jar");
        // Everything after the JAR path goes to the JAR's main class, not to the JVM, so the
        // system properties above must come before -jar.
        command.add(transformPath(this.jar));
        for (final Object argument : this.arguments) {
            // Example on Windows with arguments "-I" and a Path: wsl, java path, the five -D
            // options, -jar, jar path, -I, then the converted path.
            if (argument instanceof Path) {
                command.add(transformPath((Path) argument));
            } else {
                command.add(Objects.toString(argument));
            }
        }

        return command;
    }

    /**
     * プロセスのワークディレクトリを返す
     *
     * @return プロセスのワークディレクトリ
     */
    @Override
    public Path getWorkingDirectory() {
        return this.workingDirectory;
    }

    /**
     * プロセスのワークディレクトリを設定
     *
     * @param workingDirectory プロセスのワークディレクトリ
     */
    public void setWorkingDirectory(final Path workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    /**
     * Javaのバージョンを取得。
     *
     * @param java Java実行ファイルのパス
     * @return バージョン情報
     */
    public static String javaVersion(final Path java) {
        // java -version writes its text to standard error, which runAndCapture also collects.
        return runAndCapture(java, "-version");
    }

    /**
     * JARファイルのバージョンを取得。
     *
     * @param java Java実行ファイルのパス
     * @param jar バージョン番号を返すJARファイルのパス
     * @return バージョン情報
     */
    public static String jarVersion(final Path java, final Path jar) {
        // The combined output is returned whole and is not parsed for a version number.
        return runAndCapture(java, "-jar", jar, "--version");
    }

    /**
     * コマンドを実行し、標準出力と標準エラーの内容を返す
     *
     * @param args 実行するコマンドのリスト(Windowsの場合、"wsl" を付け足して実行する)
     * @return 出力内容。失敗した場合は "Unknown"
     */
    private static String runAndCapture(final Object... args) {
        // Same prefix rule as getCommand, but Path arguments are converted with WslUtils.wslPath
        // only on Windows; elsewhere they use plain toString.
        final List<String> command = new ArrayList<>();
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("wsl");
        }
        for (final Object arg : args) {
            if ((arg instanceof Path) && SystemUtils.IS_OS_WINDOWS) {
                command.add(WslUtils.wslPath((Path) arg));
            } else {
                command.add(Objects.toString(arg));
            }
        }

        // Lines from both streams go into one list; stdout lines a and b with stderr line c are
        // joined as a, b, c separated by newlines.
        final List<String> lines = new ArrayList<>();
        Process process;
        try {
            // A start failure, such as a missing executable, returns Unknown instead of throwing.
            process = new ProcessBuilder(command).start();
        } catch (final IOException ignored) {
            return "Unknown";
        }
        // Standard output is read to its end before standard error, so all stdout lines come
        // first; try-with-resources closes both readers.
        try (final BufferedReader stdout = new BufferedReader(new InputStreamReader(process.getInputStream()));
             final BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream()))) {
            stdout.lines().forEach(lines::add);
            stderr.lines().forEach(lines::add);
        } catch (final IOException ignored) {
            return "Unknown";
        }

        try {
            // waitFor runs only after both streams are read; the exit code is not checked, so a
            // nonzero exit still returns the captured text.
            process.waitFor();
        } catch (final InterruptedException e) {
            // The interrupt stays set on the thread for the caller to see.
            Thread.currentThread().interrupt();
            return "Unknown";
        }

        // 成功
        return String.join("\n", lines);

    }
}
