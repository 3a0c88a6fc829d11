// Stand-in for the spring scanner's ComponentImport: marks a component that the host provides.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}
