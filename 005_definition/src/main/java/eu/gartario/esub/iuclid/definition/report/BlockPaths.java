/*
 * Holds a tree of dotted definition paths used to decide whether a block's cells in one row of
 * tabular content are all empty. Each node keeps its block path, the element paths directly under
 * it and its child nodes. isEmpty maps each element path to a column through a header map, checks
 * the cells and recurses into the children, consulting the type definition when repeated child
 * blocks should be skipped. The setters store the given lists by reference.
 */
package eu.gartario.esub.iuclid.definition.report;

import com.fasterxml.jackson.databind.JsonNode;

import eu.gartario.esub.iuclid.client.entities.IuclidItemType;
import eu.gartario.esub.iuclid.definition.util.DefinitionJsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class BlockPaths
{
    /**
     * Dotted path of this block, split on '.' to find its entry in the type definition.
     */
    private String path;
    
    private List<String> elementPaths = new ArrayList<>();
    private List<BlockPaths> blockPaths = new ArrayList<>();
    

    /**
     * @return the path
     */
    public String getPath()
    {
        return path;
    }

    /**
     * @param path the path to set
     */
    public void setPath( String path )
    {
        this.path = path;
    }

    /**
     * @return the elementPaths
     */
    public List<String> getElementPaths()
    {
        return elementPaths;
    }

    /**
     * @param elementPaths the elementPaths to set
     */
    public void setElementPaths( List<String> elementPaths )
    {
        this.elementPaths = elementPaths;
    }
    
    /**
     * @return the blockPaths
     */
    public List<BlockPaths> getBlockPaths()
    {
        return blockPaths;
    }

    /**
     * @param blockPaths the sub blockPaths to set
     */
    public void setBlockPaths( List<BlockPaths> blockPaths )
    {
        this.blockPaths = blockPaths;
    }

    /**
     * Returns false as soon as any mapped element cell is non-empty or any checked child block is
     * non-empty, and true otherwise. Element paths absent from headerColumnsByPath and column
     * indices beyond the row count as empty. Example: elementPaths [a.x], header {a.x: 3}, content
     * of length 3, so index 3 is out of range and the element is treated as empty.
     */
    public boolean isEmpty( String[] content, Map<String, Integer> headerColumnsByPath, JsonNode typeDefinition, boolean includeChildMultipleBlocks )
    {
        for ( String elementPath : this.elementPaths )
        {
            int [] headerColumnIdx = null;
            if ( headerColumnsByPath.containsKey( elementPath ) )
            {
                headerColumnIdx = new int[] { headerColumnsByPath.get( elementPath ) };
            }
            else
            {
                continue;
            }
            
            if ( Arrays.stream( headerColumnIdx ).anyMatch( hci -> hci < content.length && StringUtils.isNotEmpty( content[ hci ] ) ) )
            {
                return false;
            }
        }
        
        for ( BlockPaths childBlockPath : this.blockPaths )
        {
            boolean checkChildEmpty = true;
            // Without includeChildMultipleBlocks a child is checked only if its definition is not
            // a block whose "multiple" is true. A missing "multiple" counts as false, so only
            // explicitly repeated child blocks are skipped.
            if ( !includeChildMultipleBlocks )
            {
                JsonNode childBlockDef = DefinitionJsonUtil.getEntryDefinition( typeDefinition, childBlockPath.getPath().split( "\\." ) );
                checkChildEmpty = !IuclidItemType.Block.getName().equals( childBlockDef.get( "type" ).asText() ) || childBlockDef.get( "multiple" ) == null || !childBlockDef.get( "multiple" ).asBoolean();
            }
            if ( checkChildEmpty && !childBlockPath.isEmpty( content, headerColumnsByPath, typeDefinition, includeChildMultipleBlocks ) )
            {
                return false;
            }
        }
        
        // if here is not yet false, then we've derived it should be true
        return true;
    }
}
