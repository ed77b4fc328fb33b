/*
 * Builds the external command that runs a Python script over an index file and sends the script's
 * standard output into a destination file. The constructor checks its paths up front.
 * createBuilder starts from the interface's default builder and adds the output redirection.
 * getCommand puts wsl first on Windows and python3 when no python is found on the path. The
 * process runs in the destination file's folder.
 */
package jp.elvera.variationplugins.process;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import jp.elvera.framework.rnaseq.PathUtils;
import jp.elvera.framework.rnaseq.external.IPipelineProcessBuilder;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.Validate;

/**
 * インデックスの情報をファイルへ出力するプロセスを構築するヘルパー。
 * パイプライン共通ライブラリの IPipelineProcessBuilder を実装。コンストラクタで与えたパスを使用してプロセスを作成。
 */
public class IndexOutputProcessBuilder implements IPipelineProcessBuilder {
    private final Path executable;
    private final Path index;
    private final Path destination;

    /**
     * IndexOutputProcessBuilderのコンストラクタ
     *
     * @param executable 実行するスクリプトのパス
     * @param index インデックスのファイルパス
     * @param destination 標準出力を書き出すファイルパス
     */
    public IndexOutputProcessBuilder(final Path executable, final Path index, final Path destination) {
        super();

        // Commons-lang Validate throws at construction, so a null path or a script that is not
        // executable is reported before any process exists.
        Validate.notNull(executable, "executable is null");
        Validate.isTrue(Files.isExecutable(executable), "executable is not executable: %s", executable);
        Validate.notNull(index, "index is null");
        Validate.notNull(destination, "destination is null");

        this.executable = executable;
        this.index = index;
        this.destination = destination;
    }

    /**
     * プロセス生成のためにビルダーを返す
     *
     * @return プロセスを作成するための ProcessBuilder オブジェクトを返す
     */
    @Override
    public ProcessBuilder createBuilder() {
        // The interface's default builder is reused, so only the output redirection is added here.
        final ProcessBuilder builder = IPipelineProcessBuilder.super.createBuilder();
        // 標準出力を出力先ファイルへリダイレクトする
        builder.redirectOutput(this.destination.toFile());
        return builder;
    }

    /**
     * プロセスのコマンド（File や Enum の文字列表現）を返す
     *
     * @return プロセスのコマンドのリスト
     */
    @Override
    public List<String> getCommand() {
        final List<String> command = new ArrayList<>();
        // On Windows the whole command runs inside WSL, so wsl becomes the first element and the
        // paths go through transformPath.
        if (SystemUtils.IS_OS_WINDOWS) {
            command.add("wsl");
        }
        // "python" が見つからない場合は python3 経由で実行する
        if (PathUtils.which("python").isEmpty()) {
            // When python is found, no interpreter is added, so the script is the first element
            // after any wsl prefix and must run directly.
            command.add("python3");
        }

        // Example on Linux with python missing: python3, the script path, --across, 80, --verbose,
        // then the index path.
        command.add(transformPath(this.executable));
        command.add("--across");
        command.add("80");
        command.add("--verbose");
        command.add(transformPath(this.index));

        return command;
    }

    /**
     * プロセスのワークディレクトリを返す
     *
     * @return プロセスのワークディレクトリ
     */
    @Override
    public Path getWorkingDirectory() {
        // getParent returns null for a bare file name that has no directory part.
        return this.destination.getParent();
    }
}
