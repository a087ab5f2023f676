/*
 * A JUnit test that runs XJC with the plug-in option on the example order schema into a temporary
 * folder, compiles the output with the system Java compiler and loads the generated Order class.
 * Setup runs once and leaves the XJC exit code and the loaded class in static fields for the tests
 * to read. Each test makes its own Order and calls the added methods by reflection, because they
 * exist only in the generated code.
 */
package ch.talvezo.jaxbPlugins.nonNullGetter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.tools.xjc.Driver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the real XJC, which finds the plug-in through its service registration, on the example
 * schema, then compiles and loads the generated classes and calls the methods the plug-in added.
 */
public class XjcNonNullGetterPluginTest
{
    /**
     * As a class rule, the folder is created before the setup method runs and is deleted after all
     * tests finish.
     */
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set during setup and checked by the help test, where zero means XJC finished without error.
     */
    private static int exitCode;

    private static Class<?> orderClass;


    @BeforeClass
    public static void generateCompileAndLoad () throws Exception
    {
        File sources = folder.newFolder("src");
        File classes = folder.newFolder("classes");
        // XJC's messages go to a buffer that is never read.
        PrintStream quiet = new PrintStream(new ByteArrayOutputStream());
        exitCode = Driver.run(new String[] { "-XNonNullGetter-api", "-p", "example.order", "-d", sources.getPath(),
                "example/order.xsd" }, quiet, quiet);

        // Passing the test's own class path lets the generated sources resolve the same libraries
        // the test runs with.
        List<String> javac = new ArrayList<>(List.of("-d", classes.getPath(), "-cp",
                System.getProperty("java.class.path")));
        try (Stream<Path> files = Files.walk(sources.toPath()))
        {
            // Files.walk descends into the package folders, and only the .java files are given to
            // the compiler.
            javac.addAll(files.filter(f -> f.toString().endsWith(".java")).map(Path::toString)
                    .collect(Collectors.toList()));
        }
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        // Null streams make the compiler use the standard streams, and a return value of zero
        // means success.
        assertEquals("generated sources compile", 0, compiler.run(null, null, null, javac.toArray(new String[0])));

        // With the test's loader as parent, library types such as the JAXB classes resolve to the
        // ones the test already uses.
        ClassLoader loader = new URLClassLoader(new URL[] { classes.toURI().toURL() },
                XjcNonNullGetterPluginTest.class.getClassLoader());
        orderClass = loader.loadClass("example.order.Order");
    }


    private static Object call (Object target, String method) throws Exception
    {
        // getMethod finds only public methods with no parameters, and an exception thrown by the
        // target arrives wrapped in InvocationTargetException.
        return target.getClass().getMethod(method).invoke(target);
    }


    @Test
    public void xjcFindsThePluginTakesItsOptionAndListsItInHelp () throws Exception
    {
        assertEquals(0, exitCode);

        // XJC prints its help to System.out.
        ByteArrayOutputStream help = new ByteArrayOutputStream();
        PrintStream systemOut = System.out;
        // Autoflush pushes each line into the buffer as XJC prints it.
        System.setOut(new PrintStream(help, true, StandardCharsets.UTF_8));
        try
        {
            // System.out is read after the swap, so both arguments are the capturing stream.
            Driver.run(new String[] { "-help" }, System.out, System.out);
        }
        finally
        {
            // Restoring in finally keeps the console intact even if XJC throws.
            System.setOut(systemOut);
        }
        assertTrue(help.toString(StandardCharsets.UTF_8).contains("-XNonNullGetter-api"));
    }


    @Test
    public void listMethodAppendsAndReturnsANewElementOnEachCall () throws Exception
    {
        Object order = orderClass.getConstructor().newInstance();

        Object first = call(order, "item");
        Object second = call(order, "item");

        assertEquals("example.order.Item", first.getClass().getName());
        assertNotSame(first, second);
        // The getter's list holds both elements in call order, and list equality compares them
        // pairwise.
        assertEquals(List.of(first, second), call(order, "getItem"));
    }


    @Test
    public void singleMethodCreatesTheValueOnceAndReturnsItAfterwards () throws Exception
    {
        Object order = orderClass.getConstructor().newInstance();

        // customer comes after the list field item, so it must not be handled as a list.
        for (String property : List.of("customer", "details"))
        {
            Object created = call(order, property);
            assertNotNull(property, created);
            assertSame(property, created, call(order, property));
            // The getter name is built from the property, so "details" becomes "getDetails".
            assertSame(property, created, call(order, "get" + Character.toUpperCase(property.charAt(0))
                    + property.substring(1)));
        }
        // A nested type's binary name joins its outer class with a dollar sign.
        assertEquals("example.order.Order$Details", call(order, "details").getClass().getName());
    }


    @Test
    public void stringsEnumsTheirListsAndWrappersGetNoMethod ()
    {
        // contact is a JAXBElement<Customer>: one type argument, but not a list.
        for (String property : List.of("status", "history", "reference", "tag", "contact"))
        {
            // Each name is looked up with no parameters and must be missing from Order.
            assertThrows(property, NoSuchMethodException.class, () -> orderClass.getMethod(property));
        }
    }
}
