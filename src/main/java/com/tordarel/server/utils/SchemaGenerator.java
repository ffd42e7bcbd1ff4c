/*
 * Command-line tool that writes XML schema files from JAXB-bound types. It builds a JAXBContext
 * from either listed classes or listed packages, and maps each namespace URI to an output file
 * from the files option. Then JAXB calls back into the resolver for every namespace it emits. A
 * namespace with no mapped file aborts generation with an exception.
 */
package com.tordarel.server.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.SchemaOutputResolver;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;

public class SchemaGenerator {
	public static void main(String[] args) throws Exception {
		CommandLineParser parser = new DefaultParser();
		
		// Comma-separated values are split into separate option values.
		Option classesOption = new Option("classes", true, "Comma-separated list of classes to generate schema for");
		classesOption.setValueSeparator(',');
		classesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option packagesOption = new Option("packages", true, "Comma-separated list of indexed packages to generate schema for");
		packagesOption.setValueSeparator(',');
		packagesOption.setArgs(Option.UNLIMITED_VALUES);
		
		Option filesOption = new Option("files", true, "Target files for the generated schemata in the form namespaceUri=filePath");
		// Parsing throws when files is absent.
		filesOption.setRequired(true);
		filesOption.setArgs(Option.UNLIMITED_VALUES);

		Options options = new Options();
		options.addOption(classesOption);
		options.addOption(packagesOption);
		options.addOption(filesOption);

		CommandLine commandLine = parser.parse(options, args);
		
		JAXBContext ctx = null;
		// classes wins when both classes and packages are given. Each name must load through
		// Class.forName, or main throws.
		if (commandLine.hasOption("classes")) {
			List<Class<?>> xmlClasses = new ArrayList<>();
			for (String className : commandLine.getOptionValues("classes")) {
				xmlClasses.add(Class.forName(className));
			}
			ctx = JAXBContext.newInstance(xmlClasses.toArray(new Class<?>[xmlClasses.size()]));
		} else if (commandLine.hasOption("packages")) {
			List<String> packages = Arrays.asList(commandLine.getOptionValues("packages"));

			StringBuilder sb = new StringBuilder();
			
			// JAXB expects a colon-joined context path, so "a.b,c.d" becomes "a.b:c.d".
			for (Iterator<String> it = packages.iterator(); it.hasNext();) {
				String pack = it.next();
				sb.append(pack);
				if (it.hasNext())
					sb.append(':');
			}
			
			ctx = JAXBContext.newInstance(sb.toString());
		} else {
			throw new IllegalArgumentException("No classes specified");
		}
		

		final Map<String, String> namespaceFiles = new HashMap<>();

		for (String fileEntry : commandLine.getOptionValues("files")) {
			// The split is at the first '=', so "ns=out/a.xsd" maps "ns" to "out/a.xsd". A missing
			// '=' or an empty namespace (p is 0) is rejected, which means the empty namespace can
			// never get a file.
			int p = fileEntry.indexOf('=');
			if (p <= 0)
				throw new IllegalArgumentException("Invalid input parameter: " + fileEntry);
			namespaceFiles.put(fileEntry.substring(0, p), fileEntry.substring(p + 1));
		}

		ctx.generateSchema(new SchemaOutputResolver() {

			@Override
			public Result createOutput(String namespaceUri, String suggestedFileName) throws IOException {
				if (namespaceFiles.containsKey(namespaceUri)) {
					File targetFile = new File(namespaceFiles.get(namespaceUri));
					System.out.println("Writing schema for " + namespaceUri + " to " + targetFile);
					return new StreamResult(targetFile);
				} else {
					String message = "No output file specified for namespace: " + namespaceUri;
					// An empty namespace gets its own hint, in place of the generic message.
					if (namespaceUri.isEmpty()) {
						message = "The namespace is empty, you might be missing the @XmlSchema annotation. Usually, it is added via \"package-info.java\" in the persistent class package.";
					}
					throw new RuntimeException(message);
				}
			}
		});
	}
}
