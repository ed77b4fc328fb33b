// Stands in for the host's library (jp.elvera.framework); written from the plug-ins' calls.
package jp.elvera.framework.rnaseq.external;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * Gives the pipeline's programs a fixed locale, so that their output can be parsed.
 */
public final class PipelineProcessLocale {
    private PipelineProcessLocale() {
    }

    /**
     * Sets {@code LC_ALL} and {@code LANG} to {@code C} in the environment of the process; on
     * Windows also passes them on to WSL.
     *
     * @param builder the builder of the process.
     * @return {@code builder}.
     */
    public static ProcessBuilder configure(ProcessBuilder builder) {
        var environment = builder.environment();
        environment.put("LC_ALL", "C");
        environment.put("LANG", "C");
        if (SystemUtils.IS_OS_WINDOWS) {
            var wslenv = environment.get("WSLENV");
            environment.put("WSLENV", StringUtils.isEmpty(wslenv) ? "LC_ALL:LANG" : wslenv + ":LC_ALL:LANG");
        }
        return builder;
    }
}
