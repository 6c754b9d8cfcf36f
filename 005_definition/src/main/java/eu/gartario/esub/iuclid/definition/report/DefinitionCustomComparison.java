/*
 * Compares pairs of document definitions named by JSON mapping objects and logs their structural
 * differences. compare resolves each mapping's source and target identifiers against the given
 * list and passes the pair to compareDefinition, which collects messages from the recursive
 * compareContents and logs them at SEVERE after an INFO header. The walk is driven by the target's
 * contents, so elements that exist only in the source are not reported.
 */
package eu.gartario.esub.iuclid.definition.report;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefinitionCustomComparison
{
    private static final Logger logger = Logger.getLogger( DefinitionCustomComparison.class.getName() );
    
	/**
	 * Each mapping needs textual "source" and "target" fields. The first identifier that cannot be
	 * resolved throws IllegalArgumentException, which ends processing of later mappings after
	 * earlier pairs have already been logged.
	 */
	public static void compare( List<DocumentDefinition> documentDefinitions, List<JsonNode> mappings )
	{
	    for ( JsonNode mapping : mappings )
	    {
	    	String source = mapping.get("source").textValue();
	        String target = mapping.get("target").textValue();
	        
	        // Identifiers match regardless of case, and the first matching definition wins if
	        // several share an identifier.
	        Optional<DocumentDefinition> sourceDef = documentDefinitions.stream().filter( dd -> dd.getIdentifier().equalsIgnoreCase( source ) ).findFirst();
    		if ( !sourceDef.isPresent() )
    		{
    			throw new IllegalArgumentException( "Cannot find source definition: " + source );
    		}
    		
    		Optional<DocumentDefinition> targetDef = documentDefinitions.stream().filter( dd -> dd.getIdentifier().equalsIgnoreCase( target ) ).findFirst();
    		if ( !targetDef.isPresent() )
    		{
    			throw new IllegalArgumentException( "Cannot find target definition: " + target );
    		}
    		
    		compareDefinition( sourceDef.get(), targetDef.get() );
	    }
	}
	
	private static void compareDefinition( DocumentDefinition sourceDef, DocumentDefinition targetDef )
	{
	    List<Map<String,Object>> sourceContents = sourceDef.getContents();
	    List<Map<String,Object>> targetContents = targetDef.getContents();
	    
	    List<String> differences = compareContents( null, sourceContents, targetContents );
	    
	    // Identical pairs log nothing; otherwise a blank SEVERE line separates this pair's
	    // messages from the next pair's.
	    if ( differences.size() > 0 )
	    {
	        logger.info( "Found differences in " + sourceDef.getIdentifier() + " with " + targetDef.getIdentifier() );
	        for ( String difference : differences )
	        {
	            logger.log(Level.SEVERE, difference );
	        }
	        logger.log(Level.SEVERE, "" );
	    }
	}
	
	@SuppressWarnings( "unchecked" )
    private static List<String> compareContents( String path, List<Map<String, Object>> sourceContents, List<Map<String, Object>> targetContents )
    {
        List<String> differences = new ArrayList<>();
        for (Map<String, Object> targetContent : targetContents )
        {
            String name = (String)targetContent.get("name");
            String childPath = DefinitionJsonUtil.joinPath(path, name );
            
            // find element in source
            Optional<Map<String, Object>> sourceContentOpt = sourceContents.stream().filter(c -> name.equals( c.get( "name" ) ) ).findFirst(); 
            if ( !sourceContentOpt.isPresent() )
            {
                differences.add("Source is missing element " + childPath );
                continue;
            }
            
            Map<String, Object> sourceContent = sourceContentOpt.get();
            
            // check that types are the same
            String sourceType = sourceContent.get( "type" ).toString();
            String targetType = targetContent.get( "type" ).toString();
            if (!sourceType.equals( targetType ) )
            {
                differences.add("Types are different for element " + childPath + ": " + sourceType + " vs. " + targetType );
                continue;
            }
            
            // if block, recurse
            if ( IuclidItemType.Block.is( targetType ) )
            {
                List<Map<String, Object>> sourceChildContents = (List<Map<String,Object>>)sourceContent.get("contents");
                List<Map<String, Object>> targetChildContents = (List<Map<String,Object>>)targetContent.get("contents");
                List<String> childDifferences = compareContents(childPath, sourceChildContents, targetChildContents );
                differences.addAll( childDifferences );
            }
            else if ( IuclidItemType.Picklist.is( targetType ) )
            {
                // Both sides must carry "phrasegroup"; the message gives the source value first,
                // then the target value.
                if ( !targetContent.get("phrasegroup").toString().equals( sourceContent.get("phrasegroup").toString() ) )
                {
                    differences.add( "Target is using a different phrasegroup for element " + childPath + ": " + sourceContent.get("phrasegroup").toString() + " - " + targetContent.get("phrasegroup").toString() );
                }
            }
            else if ( IuclidItemType.Quantity.is( targetType ) )
            {
                // Quantities compare "unitPhrasegroup" in the same way, and both sides must have
                // it.
                if ( !targetContent.get("unitPhrasegroup").toString().equals( sourceContent.get("unitPhrasegroup").toString() ) )
                {
                    differences.add( "Target is using a different unitPhrasegroup for element " + childPath + ": " + sourceContent.get("unitPhrasegroup").toString() + " - " + targetContent.get("unitPhrasegroup").toString() );
                }
            }
            else if ( IuclidItemType.Range.is( targetType ) )
            {
                // a range may have no unitPhrasegroup, so either side may be null
                Object targetPg = targetContent.get("unitPhrasegroup");
                Object sourcePg = sourceContent.get("unitPhrasegroup");
                // if unequal (with null logic) we add an error message
                if ( ( null != targetPg && !targetPg.equals( sourcePg ) ) || ( null == targetPg && null != sourcePg ) ) 
                {
                    differences.add( "Target is using a different unitPhrasegroup for element " + childPath + ": " + sourceContent.get("unitPhrasegroup") + " - " + targetContent.get("unitPhrasegroup") );
                }
            }
        }
        return differences;
    }

}
