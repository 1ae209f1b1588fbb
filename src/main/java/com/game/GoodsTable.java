/*
 * Reads six goods records from the /bin/goods.bin resource and hands them out by 1-based id.
 * loadGoods fills each record field by field, in the order the stream stores them. getGoods maps
 * ids 1-6 to slots 0-5, so loadGoods must run first to create the array.
 */
package com.game;

import java.io.DataInputStream;
import java.io.InputStream;

public final class GoodsTable extends DataRecord
{	
	private GoodsTable[] menuTables; 
	
	byte category;  
	int requiredLevel;	
	int maxOwned;
	
	public GoodsTable()
	{		
	}
	
	public final void loadGoods()
	{
		if (menuTables == null) {
			menuTables = new GoodsTable[6];
		}
		final InputStream is = this.getClass().getResourceAsStream("/bin/goods.bin");
		final DataInputStream menuDis = new DataInputStream(is);
		int i = 0;
		try {
			for (; i < menuTables.length; i++)
			{
				menuTables[i] = new GoodsTable();	
				menuTables[i].id = menuDis.readByte();
				menuTables[i].name = menuDis.readUTF();
				menuTables[i].description = menuDis.readUTF();
				menuTables[i].category = menuDis.readByte();
				menuTables[i].requiredLevel = menuDis.readInt();
				menuTables[i].maxOwned = menuDis.readInt();
				menuTables[i].price = menuDis.readInt();
				menuTables[i].slot = menuDis.readByte();
				// Kind 0 is what ShopMenu checks to send a bought record to addGoods and to draw
				// it with toggleImages.
				menuTables[i].kind = 0;
			}
		} catch (Exception e) {
			// The record whose read failed part-way is dropped, so it is null like the rest.
			menuTables[i] = null;
			e.printStackTrace();
		}
		try {
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final GoodsTable getGoods(int type)
	{
		// Ids run from 1: getGoods(1) returns slot 0 and getGoods(6) returns slot 5. Both
		// getGoods(0) and getGoods(7) return null.
		if (type <= menuTables.length) 
    	{
    		if ((type - 1) >= 0) 
    		{
    			return menuTables[(type - 1)];
    		}
    		return null;
    	} 
		return null;
	}
}
