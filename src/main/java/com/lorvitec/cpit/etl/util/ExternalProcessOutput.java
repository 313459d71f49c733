package com.lorvitec.cpit.etl.util;

/**
 * External process output.
 */
public class ExternalProcessOutput {

    public int exitCode;

    public String stdout;

    public String stderr;

    /**
     * @return concatenated stdout and stderr or just stdout if stderr is
     *         empty/null.
     */
    public String getCombinedOutput() {
        String out = stdout;
        if (stderr != null && stderr.length() > 0) {
            // No separator is added: stdout "a" and stderr "b" give "ab".
            out += stderr;
        }
        return out;
    }

}
