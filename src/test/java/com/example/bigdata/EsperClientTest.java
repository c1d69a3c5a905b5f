/*
 * Tests a command-line Esper checker end to end. Each case writes a fixed Trade schema, three JSON
 * events, a solution query and an answer query into a temporary directory. It then runs
 * EsperClient.main with those paths and checks what the program printed to standard output. The
 * output streams are swapped before each test and restored afterwards, so the printed text can be
 * read from the buffers.
 */
package com.example.bigdata;

import com.espertech.esper.runtime.client.EPRuntimeProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EsperClientTest {
    /**
     * Keeps rows with price above 15, so of the prices 10, 20 and 30 only B/20 and A/30 pass.
     */
    private static final String SOLUTION = "@name('solution') select symbol, price from Trade where price > 15;";

    @TempDir
    Path dir;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    /**
     * Captured when the test instance is built, before captureOutput replaces the streams, so
     * restoreOutput can put the real ones back.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;

    @BeforeEach
    void captureOutput() {
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restoreOutput() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private String run(String solution, String answer, String... modeOption) throws IOException {
        // Clears earlier runs in the same test so the result holds only this run's text; err is
        // left untouched.
        out.reset();
        String[] files = {"schema.epl", "@public @buseventtype create json schema Trade(symbol string, price int);",
                "input.json", "{\"symbol\": \"A\", \"price\": 10}\n{\"symbol\": \"B\", \"price\": 20}\n{\"symbol\": \"A\", \"price\": 30}",
                "solution.epl", solution, "answer.epl", answer};
        // Entries come in name/content pairs, hence the step of two.
        for (int i = 0; i < files.length; i += 2) {
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        }
        List<String> args = new ArrayList<>(List.of("-s", "Trade", "-S", dir.resolve("schema.epl").toString(),
                "-i", dir.resolve("input.json").toString(), "-sol", dir.resolve("solution.epl").toString(),
                "-a", dir.resolve("answer.epl").toString()));
        // Mode options such as "-m", "P" go after the required arguments.
        args.addAll(List.of(modeOption));
        EsperClient.main(args.toArray(new String[0]));
        // The program keeps its runtime; each run deploys the schema anew, so start the next from a fresh one
        EPRuntimeProvider.getExistingRuntime("http://localhost:port").destroy();
        return out.toString();
    }

    @Test
    void compareModeAcceptsAnAnswerWrittenDifferently() throws IOException {
        // The answer matches the same two events with the columns reordered and is still reported
        // as the same.
        assertEquals("OK: The answer gives THE SAME result as the solution\n",
                run(SOLUTION, "@name('answer') select price, symbol from Trade(price >= 20);"));
    }

    @Test
    void compareRuleBranches() throws IOException {
        // With no filter the answer yields three rows against the solution's two.
        assertEquals("GRRR: The answer gives a DIFFERENT number of rows than the solution\n",
                run(SOLUTION, "@name('answer') select symbol, price from Trade;"));
        // Same two rows, but the prices are doubled to 40 and 60.
        assertEquals("GRRR: The answer gives a DIFFERENT result than the solution\n",
                run(SOLUTION, "@name('answer') select symbol, price * 2 as price from Trade where price > 15;"));
        assertTrue(run(SOLUTION, "@name('answer') select symbol from Trade where price > 15;").startsWith(
                "GRRR: Answer column names DO NOT CONTAIN all expected solution columns\n"));
        // out still holds the whole previous run, which ends with a result mismatch after the
        // column message.
        assertTrue(out.toString().endsWith("GRRR: The answer gives a DIFFERENT result than the solution\n"));
        // No price exceeds 99, so both queries produce no rows.
        assertEquals("OK: The result of both answer and solution is EMPTY\n",
                run("@name('solution') select * from Trade where price > 100;", "@name('answer') select * from Trade(price > 99);"));
    }

    @Test
    void printModeShowsEventsAndRowsOfBothQueries() throws IOException {
        String printed = run(SOLUTION, "@name('answer') select symbol from Trade where price < 15;", "-m", "P");
        // Each of the three input events is echoed once.
        assertEquals(3, printed.lines().filter(line -> line.startsWith("I: ")).count());
        assertTrue(printed.contains("I: {\"symbol\":\"A\",\"price\":10}\n"));
        assertTrue(printed.contains("S: {\"symbol\":\"B\",\"price\":20}\n"));
        assertTrue(printed.contains("S: {\"symbol\":\"A\",\"price\":30}\n"));
        assertTrue(printed.contains("A: {\"symbol\":\"A\"}\n"));
        // Three input lines plus two solution rows plus one answer row (A/10) make six.
        assertEquals(6, printed.lines().count());
    }

    @Test
    void badCommandLinePrintsErrorAndUsage() throws IOException {
        EsperClient.main(new String[]{"-x"});
        assertEquals("Error: Unrecognized option: -x\n", err.toString());
        assertTrue(out.toString().startsWith("usage: my-program"));
        assertTrue(out.toString().contains("-sol,--solution <solution-file>"));
    }
}
