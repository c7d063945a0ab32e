/*
 * Published service contract that looks up a Recipe by its title and may throw IOException.
 */
package test.ca.pelvirex.web.complete;

import ca.pelvirex.java.resource.Publish;
import ca.pelvirex.service.Service;

import java.io.IOException;

@Publish
public interface RecipeService extends Service
{
    public Recipe getRecipeByTitle ( String title ) throws IOException;
}
