/*
 * Starts the annotation command as a child process and services its three pipes at once: one pool
 * task writes the VCF to stdin, another drains stderr into a string, and the calling thread reads
 * stdout as JSON positions. Handling them concurrently keeps any pipe buffer from filling and
 * stalling the others. finish must be called after run; it closes stdout, waits for the exit and
 * turns the first recorded failure into a runtime exception.
 */
package bd.nexus.io.vcf;

import bd.dbentities.io.iae.gson.IAEPosition;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import legacy.bd.util.CompletionException;

class VcfCmdExecutor {

    /**
     * ISO-8859-1 maps every byte to one char and back, so VCF bytes pass through reading and
     * writing unchanged whatever their encoding.
     */
    static final Charset VCF_CHARSET = StandardCharsets.ISO_8859_1;

    static final char VCF_LINE_END = '\n';

    private final ExecutorService executorService;
    private Process process;

    private Future<String> stdErrorConsumerFuture;

    private Future<Void> vcfSupplierFuture;

    VcfCmdExecutor(ExecutorService executorService) {
        this.executorService = executorService;
    }

    Iterable<IAEPosition> run(String[] command,
                                     VcfCmdVcfSupplier vcfSupplier, VcfCmdJsonConsumer jsonConsumer) throws IOException {
        final ProcessBuilder processBuilder = new ProcessBuilder(command);
        process = processBuilder.start();

        vcfSupplierFuture = executorService.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                // Closing stdin when the supply ends, normally or not, gives the process
                // end-of-input so it can finish its output.
                try (BufferedWriter stdin = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(), VCF_CHARSET))) {
                    vcfSupplier.supplyVcf(stdin);
                }
                return null;
            }
        });

        stdErrorConsumerFuture = executorService.submit(new Callable<String>() {
            @Override
            public String call() throws IOException {
                InputStream stderr = process.getErrorStream();
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(stderr))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are joined with no separator between them.
                        sb.append(line);
                    }
                }
                return sb.toString();
            }
        });

        return jsonConsumer.consumeJson(process.getInputStream());
    }

    void finish() {
        if (process == null) {
            return;
        }
        Throwable stdInThrow = null;
        Throwable stdOutThrow = null;
        Throwable stdErrThrow = null;
        try {
            try {
                // Closing the read end first means a process still writing output gets a write
                // error instead of blocking, so waitFor can return.
                process.getInputStream().close();
            } catch (IOException ioe) {
                stdOutThrow = ioe;
            }

            String errorMessage = null;
            int exitValue = process.waitFor();
            try {
                errorMessage = stdErrorConsumerFuture.get();
            } catch (ExecutionException e) {
                stdErrThrow = e.getCause();
            }

            try {
                vcfSupplierFuture.get();
            } catch (ExecutionException e) {
                stdInThrow = e.getCause();
            }

            // A non-zero exit is reported ahead of pipe failures; otherwise stdin, then
            // stdout-close, then stderr errors are thrown in that order.
            if (exitValue != 0) {
                throw new VcfCmdCoreParser.SubprocessException(exitValue, errorMessage);
            }

            if (stdInThrow != null) {
                throw asRuntimeException(stdInThrow);
            } else if (stdOutThrow != null) {
                throw asRuntimeException(stdOutThrow);
            } else if (stdErrThrow != null) {
                throw asRuntimeException(stdErrThrow);
            }
        } catch (InterruptedException e) {
            // Interruption during waitFor or either get ends up here.
            throw new CompletionException("Annotation was interrupted: " + e.getMessage());
        }
    }

    private RuntimeException asRuntimeException(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t);
    }
}
