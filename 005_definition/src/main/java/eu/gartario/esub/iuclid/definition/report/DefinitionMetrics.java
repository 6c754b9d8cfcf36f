/*
 * Computes size statistics for one document definition: nesting depth, total entry count, and
 * block counts split by their multiple and tabular flags. evaluate starts the recursion at level
 * 1, and evaluateContents updates the counters of the single result instance directly as it
 * descends into each block's contents.
 */
package eu.gartario.esub.iuclid.definition.report;

import eu.gartario.esub.iuclid.DocumentDefinition;
import eu.gartario.esub.iuclid.client.entities.IuclidItemType;

import java.util.List;
import java.util.Map;

public class DefinitionMetrics {
	/**
	 * Deepest level reached, raised before the null check, so a block with no contents still
	 * counts its inner level. Example: a top-level block holding one nested block yields 3.
	 */
	private int levels = 0;
	private int entries = 0;
	private int blocks = 0;
	private int blocksMultiple = 0;
	private int blocksTabular = 0;

	public int getLevels() {
		return levels;
	}

	public void setLevels(int levels) {
		this.levels = levels;
	}

	public int getEntries() {
		return entries;
	}

	public void setEntries(int entries) {
		this.entries = entries;
	}

	public int getBlocks() {
		return blocks;
	}

	public void setBlocks(int blocks) {
		this.blocks = blocks;
	}

	public int getBlocksMultiple() {
		return blocksMultiple;
	}

	public void setBlocksMultiple(int blocksMultiple) {
		this.blocksMultiple = blocksMultiple;
	}

	public int getBlocksTabular() {
		return blocksTabular;
	}

	public void setBlocksTabular(int blocksTabular) {
		this.blocksTabular = blocksTabular;
	}
	
	public static DefinitionMetrics evaluate( DocumentDefinition docDef ) {
		DefinitionMetrics ret = new DefinitionMetrics();
		evaluateContents( ret, 1, docDef.getContents() );
		return ret;
	}
	
	@SuppressWarnings( "unchecked" )
	private static void evaluateContents( DefinitionMetrics ret, int currentLevel, List<Map<String,Object>> contents )
	{
		ret.levels = (currentLevel > ret.levels) ? currentLevel : ret.levels;
		if ( null == contents )
		{
			return;
		}
		
		// Counts every entry at this level, fields and blocks alike, before descending into
		// blocks.
		contents.forEach( c -> ret.entries++ );
		for ( Map<String,Object> entry : contents )
		{
		    if ( IuclidItemType.Block.getName().equals( entry.get( "type" ).toString() ) )
		    {
	            ret.blocks++;
	            // Flags are counted only when present and parsed as "true"; a block can count as
	            // both multiple and tabular.
	            if ( entry.containsKey( "multiple" ) && Boolean.valueOf( entry.get( "multiple" ).toString() ) )
	            {
	                ret.blocksMultiple++;
	            }
	            if ( entry.containsKey( "tabular" ) && Boolean.valueOf( entry.get( "tabular" ).toString() ) )
	            {
	                ret.blocksTabular++;
	            }
	            
	            evaluateContents( ret, currentLevel + 1, ( List )entry.get( "contents" ) );
		    }
		}
    }
}
