/*
 * Runs an Esper check from the command line by compiling a schema, a reference query and a
 * candidate query into one module, then feeding it JSON events read one per line from a file.
 * After deployment, main looks up the deployed statements by the names 'input', 'solution' and
 * 'answer', attaches listeners, and only then sends the events. In mode "C" the listeners gather
 * each output row as a JsonObject, and the two lists are compared row by row. In any other mode,
 * every row from the three statements is printed with the prefix I, S or A.
 */
package com.example.bigdata;

import com.espertech.esper.common.client.EPCompiled;
import com.espertech.esper.common.client.EventBean;
import com.espertech.esper.common.client.configuration.Configuration;
import com.espertech.esper.compiler.client.CompilerArguments;
import com.espertech.esper.compiler.client.EPCompileException;
import com.espertech.esper.compiler.client.EPCompiler;
import com.espertech.esper.compiler.client.EPCompilerProvider;
import com.espertech.esper.runtime.client.EPDeployException;
import com.espertech.esper.runtime.client.EPDeployment;
import com.espertech.esper.runtime.client.EPRuntime;
import com.espertech.esper.runtime.client.EPRuntimeProvider;
import com.espertech.esper.runtime.client.EPStatement;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Scanner;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class EsperClient {
    public static void main(String[] args) throws FileNotFoundException {
        // Create an Options object
        Options options = new Options();

        // Define the "m" option
        Option modeOption = Option.builder("m")
                .longOpt("mode")
                .hasArg()
                .argName("mode")
                .desc("Specifies the mode of operation")
                .build();

        // Define the "s" option
        Option schemaNameOption = Option.builder("s")
                .longOpt("schema-name")
                .hasArg()
                .argName("schema-name")
                .desc("Specifies the name of the schema to use")
                .build();

        // Define the "S" option
        Option schemaOption = Option.builder("S")
                .longOpt("schema")
                .hasArg()
                .argName("schema-file")
                .desc("Specifies the file containing the schema")
                .build();

        // Define the "i" option
        Option inputDataOption = Option.builder("i")
                .longOpt("input-data")
                .hasArg()
                .argName("input-data-file")
                .desc("Specifies the file containing the input data")
                .build();

        // Define the "sol" option
        Option solutionOption = Option.builder("sol")
                .longOpt("solution")
                .hasArg()
                .argName("solution-file")
                .desc("Specifies the file containing the solution")
                .build();

        // Define the "a" option
        Option answerOption = Option.builder("a")
                .longOpt("answer")
                .hasArg()
                .argName("answer-file")
                .desc("Specifies the file containing the expected answer")
                .build();

        // Add the options to the Options object
        options.addOption(modeOption);
        options.addOption(schemaNameOption);
        options.addOption(schemaOption);
        options.addOption(inputDataOption);
        options.addOption(solutionOption);
        options.addOption(answerOption);

        // Parse the command-line arguments
        CommandLineParser parser = new DefaultParser();
        try {
            // A ParseException, thrown for example for an option that is not defined, is caught at
            // the bottom and prints the usage text; a FileNotFoundException from any of the four
            // file loads is not caught and leaves main.
            CommandLine cmd = parser.parse(options, args);

            // Get the option values or use the default values
            String mode = cmd.getOptionValue("m", "C");
            String schemaName = cmd.getOptionValue("s", "ScoreEvent");
            String schema = loadQueryFromFile(cmd.getOptionValue("S", "schema.epl"));
            // The input file goes through loadDataFromFile rather than loadQueryFromFile, because
            // its line breaks are needed for the split below to yield one JSON event per line.
            String inputData = loadDataFromFile(cmd.getOptionValue("i", "inputData.epl"));
            String solution = loadQueryFromFile(cmd.getOptionValue("sol", "solution.epl"));
            String answer = loadQueryFromFile(cmd.getOptionValue("a", "answer.epl"));

            // Create a new Esper configuration
            Configuration config = new Configuration();
            // Create a compiler arguments object
            CompilerArguments compilerArguments = new CompilerArguments(config);

            // Split the input data into one JSON event per line
            String[] splitData = inputData.split("\n");

            EPCompiler compiler = EPCompilerProvider.getCompiler();
            EPCompiled epCompiled;
            // The statement named here selects every event of type schemaName, so the default mode
            // can echo the raw input; its name is also used for the lookup after deployment.
            String inputStatementName = "input";
            try {
                // Compile the EPL statements
                epCompiled = compiler.compile(schema + "@name('" + inputStatementName + "') select * from " + schemaName + ";" + solution + answer, compilerArguments);
            } catch (EPCompileException ex) {
                throw new RuntimeException(ex);
            }

            // Start the Esper runtime
            EPRuntime runtime = EPRuntimeProvider.getRuntime("http://localhost:port", config);
            EPDeployment deployment;
            try {
                deployment = runtime.getDeploymentService().deploy(epCompiled);
            } catch (EPDeployException ex) {
                throw new RuntimeException(ex);
            }

            // All three lookups use the single deployment id, since the whole module is compiled
            // and deployed in one step.
            EPStatement inputStatement = runtime.getDeploymentService().getStatement(deployment.getDeploymentId(), inputStatementName);
            EPStatement solutionStatement = runtime.getDeploymentService().getStatement(deployment.getDeploymentId(), "solution");
            EPStatement answerStatement = runtime.getDeploymentService().getStatement(deployment.getDeploymentId(), "answer");

            // Perform actions based on the mode
            switch (mode) {
                case "C":
                    // Collect the results of both queries and compare them
                    ArrayList<JsonObject> solutionObjectArray = new ArrayList<>();
                    ArrayList<JsonObject> answerObjectArray = new ArrayList<>();

                    // Add listeners to the corresponding statements
                    solutionStatement.addListener((newData, oldData, stmt, runTime) -> {
                        // Iterate over newData
                        for (EventBean eventBean : newData) {
                            solutionObjectArray.add(eventBeanToJson(eventBean));
                        }
                    });
                    answerStatement.addListener((newData, oldData, stmt, runTime) -> {
                        // Iterate over newData
                        for (EventBean eventBean : newData) {
                            answerObjectArray.add(eventBeanToJson(eventBean));
                        }
                    });

                    // Send the event JSON data to the input statement
                    for (String s : splitData) {
                        // Each line is sent as a JSON event of the schemaName type, in file order,
                        // so rows from both statements arrive in the same order of input.
                        runtime.getEventService().sendEventJson(s, schemaName);
                    }

                    // Compare the two arrays
                    if (solutionObjectArray.size() == answerObjectArray.size()) {
                        if (solutionObjectArray.size() > 0) {
                            boolean isCorrect = true;
                            for (int i = 0; i < solutionObjectArray.size(); i++) {
                                // The answer may carry extra columns. For example, a solution row
                                // {"a":1} matched with an answer row {"a":1,"b":2} passes, because
                                // only the keys of the solution row are checked.
                                if (new HashSet<>(answerObjectArray.get(i).keySet()).containsAll(solutionObjectArray.get(i).keySet())) {
                                    for (String attribute : solutionObjectArray.get(i).keySet()) {
                                        // Values are compared with JsonElement.equals. isCorrect
                                        // is never set back to true, so a single differing cell
                                        // fails the whole check, and the loop still visits the
                                        // remaining rows.
                                        if (!solutionObjectArray.get(i).get(attribute).equals(answerObjectArray.get(i).get(attribute))) {
                                            isCorrect = false;
                                        }
                                    }
                                } else {
                                    isCorrect = false;
                                    System.out.println("GRRR: Answer column names DO NOT CONTAIN all expected solution columns");
                                }
                            }
                            if (isCorrect) {
                                System.out.println("OK: The answer gives THE SAME result as the solution");
                            } else {
                                System.out.println("GRRR: The answer gives a DIFFERENT result than the solution");
                            }
                        } else {
                            // Reached when both queries produced zero rows, which counts as a
                            // match.
                            System.out.println("OK: The result of both answer and solution is EMPTY");
                        }
                    } else {
                        System.out.println("GRRR: The answer gives a DIFFERENT number of rows than the solution");
                    }

                    break;
                default:
                    // Unlike mode "C", this branch also listens on the 'input' statement, so each
                    // sent event is echoed before or among the rows it causes.
                    inputStatement.addListener((newData, oldData, stmt, runTime) -> {
                        // Iterate over newData
                        for (EventBean eventBean : newData) {
                            System.out.println("I: " + eventBeanToJson(eventBean));
                        }
                    });

                    solutionStatement.addListener((newData, oldData, stmt, runTime) -> {
                        // Iterate over newData
                        for (EventBean eventBean : newData) {
                            System.out.println("S: " + eventBeanToJson(eventBean));
                        }
                    });

                    answerStatement.addListener((newData, oldData, stmt, runTime) -> {
                        // Iterate over newData
                        for (EventBean eventBean : newData) {
                            System.out.println("A: " + eventBeanToJson(eventBean));
                        }
                    });

                    // Send the event JSON data to the input statement
                    for (String s : splitData) {
                        runtime.getEventService().sendEventJson(s, schemaName);
                    }
                    break;
            }

        } catch (ParseException e) {
            System.err.println("Error: " + e.getMessage());
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("my-program", options);
        }
    }

    /**
     * The file's lines are joined with a space after each one, so words on adjacent lines stay
     * separate. For example, "select a" and "from B" become "select a from B ". This lets an EPL
     * statement span several lines.
     */
    static String loadQueryFromFile(String fileName) throws FileNotFoundException {
        File file = new File(fileName);
        Scanner scanner = new Scanner(file);

        StringBuilder query = new StringBuilder();
        while (scanner.hasNextLine()) {
            query.append(scanner.nextLine()).append(' ');
        }
        return query.toString();
    }

    /**
     * The file's lines are joined with '\n' after each one, keeping one line per event;
     * split("\n") in main drops the trailing empty string this leaves.
     */
    static String loadDataFromFile(String fileName) throws FileNotFoundException {
        File file = new File(fileName);
        Scanner scanner = new Scanner(file);

        StringBuilder data = new StringBuilder();
        while (scanner.hasNextLine()) {
            data.append(scanner.nextLine()).append('\n');
        }
        return data.toString();
    }

    /**
     * The underlying event object is serialized with Gson and parsed back, so a map-based event
     * becomes a JsonObject of its properties. An underlying that does not serialize to a JSON
     * object yields an empty JsonObject, which in mode "C" compares equal to another empty row.
     */
    static JsonObject eventBeanToJson(EventBean eventBean) {
        Gson gson = new Gson();
        String eventString = gson.toJson(eventBean.getUnderlying());

        JsonElement jsonElement = JsonParser.parseString(eventString);
        if (jsonElement.isJsonObject()) {
            return jsonElement.getAsJsonObject();
        } else {
            // Event is not a JSON object
            return new JsonObject();
        }
    }
}
