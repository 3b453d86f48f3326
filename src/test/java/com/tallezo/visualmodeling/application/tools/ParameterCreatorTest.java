package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParameterCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String name, String... lines) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), Arrays.asList(lines));
    }

    private List<String> read(String name) throws Exception {
        return Files.readAllLines(new File(folder.getRoot(), name).toPath());
    }

    @Test
    public void writesUniqueDescriptionsAndAliases() throws Exception {
        write("Mass.mpl", "Mass := module()", "  parameters = [",
                "    [name = m, value = 1,", "      comment = \"= Mass\"],",
                "    [name = g, value = 9.81,", "      comment = \"Gravity\"],",
                "    [name = m2, value = 2,", "      comment = \"Mass\"]",
                "  ],", "  state = [", "  ]");
        write("Spring.mpl", "Spring := module()", "  parameters = [",
                "    [name = k, value = 10,", "      comment = \"Stiffness\"]",
                "  ],", "  contents = [", "  ]");
        write("notes.txt", "  parameters = [", "    [name = x, value = 0,", "      comment = \"Ignored\"]");

        ParameterCreator.main(new String[] { folder.getRoot().getPath() });

        assertEquals(new HashSet<>(Arrays.asList("Mass.m = \"Mass\"", "Mass.g = \"Gravity\"", "Spring.k = \"Stiffness\"")),
                new HashSet<>(read("ModelUniqueDesc_en.properties")));
        assertEquals(Arrays.asList("Mass.m2 = #Mass.m"), read("Para_Localized_en.properties"));
    }

    @Test
    public void modelWithoutParametersAddsNothing() throws Exception {
        write("Empty.mpl", "Empty := module()", "  state = [", "  parameters = [",
                "    [name = z, value = 0,", "      comment = \"Late\"]", "  ]");

        ParameterCreator.main(new String[] { folder.getRoot().getPath() });

        assertEquals(Arrays.asList(), read("ModelUniqueDesc_en.properties"));
        assertEquals(Arrays.asList(), read("Para_Localized_en.properties"));
    }
}
