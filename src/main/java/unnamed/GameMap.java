/*
 * Loads a tile map with its decorations, map objects and entity blocks from a resource stream,
 * keeps per-map entity tables sorted by id, and draws the visible tiles through a wrapping back
 * buffer. loadMap needs mapId set first, since entity insertion and lookups index the tables by
 * it; it fills tilesets, tile layers and entities, then allocates the buffer and marks it dirty.
 * paint redraws only newly exposed tile columns and rows into the buffer, copies it to the screen
 * in up to four pieces, then draws decorations. toBytes and fromBytes save and restore the per-map
 * tables, and loadMap then builds activeEntities from a restored table instead of reading the
 * stream's entities.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.game.GameState;
import com.game.GfxUtil;
import com.game.Monster;
import com.game.NpcSprite;
import com.game.Platform;

public final class GameMap {
	/**
	 * Number of entries in each row of entitiesByMap, indexed by map id; while loadStage is 1, a
	 * nonzero count makes loadMap take activeEntities from that row instead of reading the
	 * old-format entity block.
	 */
	private int[] entityCounts = new int[100];
	/**
	 * Number of entries in each row of extraEntitiesByMap; each row has 10 slots, so an eleventh
	 * insert for one map throws ArrayIndexOutOfBoundsException.
	 */
	private byte[] extraCounts = new byte[100];
	private int spareA = 0;// 备用
	private int spareB = 0;// 备用
	/**
	 * Index into the per-map tables; it must be set, within 0 to 99, before loadMap, insertSorted
	 * or findTriggerEntity use it.
	 */
	public byte mapId;
	/**
	 * Counts old-format entity blocks: loadMap sets it to 1 at the map section and readEntities
	 * raises it after each old-format block, so the first such block feeds entitiesByMap and later
	 * ones feed extraEntitiesByMap.
	 */
	private byte loadStage;
	private Platform platform;
	/**
	 * Searched in order by findTile; the first tileset holding a matching tile wins.
	 */
	private Tileset[] tilesets;
	public MapObject[] mapObjects;

	/**
	 * Tile ids indexed [layer][row][col]; 0 means empty, and drawTiles draws only layer 0.
	 */
	private short[][][] tileLayers;

	/**
	 * Parallel arrays from the first -5 chunk: decorIds[i] is drawn with its bottom-left corner at
	 * (decorXs[i], decorYs[i]) in map pixels.
	 */
	private short[] decorIds;
	private short[] decorXs;
	private short[] decorYs;

	/**
	 * Entities from a new-format -4 block; most lookups search them before activeEntities.
	 */
	private MapEntity[] fixedEntities;
	/**
	 * Entities of the map in use; after table changes it is replaced by a fresh array copied from
	 * entitiesByMap for the given map.
	 */
	public MapEntity[] activeEntities;
	/**
	 * Per-map entity tables, 100 maps by 100 slots, each row kept ascending by id with unique ids
	 * so findEntityById can start its scan in the middle.
	 */
	private MapEntity[][] entitiesByMap = new MapEntity[100][100];
	/**
	 * Per-map tables for entities from later old-format blocks, 10 slots per map, also ascending
	 * by id; of the lookups only findTriggerEntity searches them.
	 */
	private MapEntity[][] extraEntitiesByMap = new MapEntity[100][10];

	private int mapCols;
	private int mapRows;
	/**
	 * View size in pixels, copied from GameState once when the map is constructed.
	 */
	private int viewWidth = GameState.screenWidth;
	private int viewHeight = GameState.screenHeight;

	/**
	 * Tile row and column of the camera's top-left corner, set by centerOn.
	 */
	private int viewTileRow;
	private int viewTileCol;
	private int tileRowOffset;
	private int tileColOffset;
	private int tileWidth;
	private int tileHeight;

	/**
	 * Flag from the most recent -4 block; readEntities parses labels and stores entities
	 * differently depending on it.
	 */
	private boolean newFormat;

	/**
	 * Array last built by getAllEntities; replaced on every call.
	 */
	private MapEntity[] allEntities;
	/**
	 * Scratch reference to the entity being edited; refreshNpcPositions, refreshEntity and
	 * setEntityLabel clear it when done, syncEntityPositions does not.
	 */
	private MapEntity selectedEntity;
	/**
	 * Joined in front of numbers when they are written as entity parameter text.
	 */
	private String labelPrefix = "";

	/**
	 * Holds GameState.monsters while refreshNpcPositions walks it.
	 */
	private Monster[] entityUpdates; // NPC移动
	/**
	 * cachedLeft to cachedBottom record the inclusive tile range already drawn in the back buffer;
	 * paint compares it with the current range to find what to draw.
	 */
	private int cachedLeft;// 缓存的左边列
	private int cachedRight;// 缓存的右边列
	private int cachedTop;// 绘制的上边行
	private int cachedBottom;
	/**
	 * Set by loadMap so the next paint draws every visible tile instead of only newly exposed
	 * columns and rows.
	 */
	private boolean dirty;
	// 设置缓冲区图片，显示
	private Image backBuffer; // 缓冲区
	/**
	 * backBuffer is a wrapping tile cache: map pixel (x, y) lives at (x mod buffer width, y mod
	 * buffer height), so scrolling only overwrites tiles that left the view; backGraphics draws
	 * into it.
	 */
	private Graphics backGraphics;
	/**
	 * Screen position passed to drawImage in blitBuffer so the chosen buffer region lands on the
	 * destination.
	 */
	private int drawOffsetX; // 绘制偏移量
	private int drawOffsetY;
	/**
	 * Tile of the decoration being drawn in paint; a decoration with id 0 reuses the tile of the
	 * one before it.
	 */
	private TileImage currentTile; // 当前
	/**
	 * Top-left corner of the view in map pixels; paint derives the visible tile range and buffer
	 * offsets from it.
	 */
	public int cameraX; // 摄像机X坐标
	public int cameraY;

	public GameMap() {
		// The Platform instance supplies tile images while loading.
		platform = Platform.getInstance();
	}

	/**
	 * Reads a leading int that is ignored, a tileset section, then a map section of chunks ending
	 * at a type byte of 0. Any exception while reading is printed and loading stops with whatever
	 * was read so far; the back buffer is still rebuilt afterwards.
	 */
	public final void loadMap(String path) {
		try {
			InputStream stream = this.getClass().getResourceAsStream(path);
			DataInputStream reader = new DataInputStream(stream);
			reader.readInt();
			String sectionName;
			if ((sectionName = reader.readUTF()).equalsIgnoreCase("tileset")) {
				// The stored count is one more than the number of tilesets that follow; e.g. a
				// stored 4 reads three tilesets.
				byte tilesetCount = (byte) (reader.readByte() - 1);
				this.tilesets = new Tileset[tilesetCount];

				for (int tilesetIdx = 0; tilesetIdx < tilesetCount; ++tilesetIdx) {
					String tilesetImagePath = reader.readUTF();
					short tileCount;
					TileImage[] tileArray = new TileImage[tileCount = reader.readShort()];

					for (int tileIdx = 0; tileIdx < tileCount; ++tileIdx) {
						short tileId = reader.readShort();
						String tileImagePath = reader.readUTF();
						// Each tile image is loaded from the tileset's image path together with
						// the tile's own path.
						Image tileImage = this.platform.loadImage(tilesetImagePath, tileImagePath);
						int tileTransform = reader.readInt();
						tileArray[tileIdx] = new TileImage(tileImage, tileId, tileTransform);
					}

					Tileset tileset = new Tileset(tileArray);
					this.tilesets[tilesetIdx] = tileset;
				}
			}

			if ((sectionName = reader.readUTF()).equalsIgnoreCase("map")) {
				this.mapCols = reader.readInt();
				this.mapRows = reader.readInt();
				this.tileWidth = reader.readByte();
				this.tileHeight = reader.readByte();
				byte layerCount = reader.readByte();
				// Two bytes after the layer count are read and ignored.
				reader.readByte();
				reader.readByte();
				this.tileLayers = new short[layerCount][this.mapRows][this.mapCols];
				byte currentLayer = 0;
				byte graphicLayerFlag = 1;
				this.loadStage = 1;
				byte chunkType;
				// Chunk types: -6 a full tile layer, -5 decorations or map objects, -4 an entity
				// block; any other nonzero byte is passed over as a one-byte chunk.
				while ((chunkType = reader.readByte()) != 0) {
					int count;
					if (chunkType == -6) {
						// Cells are stored row by row; each -6 chunk fills the next layer, so more
						// -6 chunks than layerCount throws and stops loading.
						for (int row = 0; row < this.mapRows; ++row) {
							for (int col = 0; col < this.mapCols; ++col) {
								this.tileLayers[currentLayer][row][col] = reader.readShort();
							}
						}
						currentLayer = (byte) (currentLayer + 1);
					} else if (chunkType == -5) {
						count = reader.readInt();
						// The first -5 chunk is read as decorations (x, y, id), the second as map
						// objects (x, y, tile id); the flag then returns to decorations.
						if (graphicLayerFlag == 1) {
							this.decorIds = new short[count];
							this.decorXs = new short[count];
							this.decorYs = new short[count];
							for (int decoIdx = 0; decoIdx < count; ++decoIdx) {
								this.decorXs[decoIdx] = reader.readShort();
								this.decorYs[decoIdx] = reader.readShort();
								this.decorIds[decoIdx] = reader.readShort();
							}
							graphicLayerFlag = (byte) (graphicLayerFlag + 1);
						} else if (graphicLayerFlag == 2) {
							this.mapObjects = new MapObject[count];
							for (int objIdx = 0; objIdx < count; ++objIdx) {
								short objectX = reader.readShort();
								short objectY = reader.readShort();
								short objectTileId = reader.readShort();
								// Object tiles are resolved here, so the tileset section must come
								// first; an unknown id gives the object a null tile.
								this.mapObjects[objIdx] = new MapObject(objectX, objectY, this.findTile(objectTileId));
							}

							graphicLayerFlag = 1;
						}
					} else if (chunkType == -4) {
						this.newFormat = reader.readBoolean();
						if (this.newFormat) {
							// New-format blocks become the fixed entities.
							this.fixedEntities = this.readEntities(reader);
						} else if (entityCounts[mapId] != 0 && this.loadStage == 1) {
							// A table already held for this map, such as one restored by
							// fromBytes, supplies activeEntities, and the block's entity data is
							// not read from the stream here.
							this.activeEntities = new MapEntity[entityCounts[mapId]];
							for (int entityIdx = 0; entityIdx < entityCounts[mapId]; ++entityIdx) {
								this.activeEntities[entityIdx] = entitiesByMap[mapId][entityIdx];

							}
						} else if (this.loadStage == 1) {
							// First old-format block: its entities become active and readEntities
							// also inserts them into this map's table.
							this.activeEntities = this.readEntities(reader);

						} else {
							// Later old-format blocks only feed extraEntitiesByMap through
							// readEntities; the returned array is dropped.
							this.readEntities(reader);
						}
					}
				}
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.backBuffer = null;
		this.backGraphics = null;
		this.dirty = true;
		// Sized to hold view/tile + 2 tiles per axis, the same count paint draws from startCol to
		// endCol; e.g. a 240-pixel view with 16-pixel tiles gives 17 columns, 272 pixels.
		this.backBuffer = Image.createImage((this.viewWidth / this.tileWidth + 2) * this.tileWidth,
				(this.viewHeight / this.tileHeight + 2) * this.tileHeight);
		this.backGraphics = this.backBuffer.getGraphics();
	}

	/**
	 * Reads a count, then per entity five shorts (id, x, y, width, height), a type byte and a
	 * count of label pairs, keeping only the second string of each pair. In the old format each
	 * entity is also stored in a per-map table for mapId, chosen by loadStage, and the stage
	 * advances once the block is read.
	 */
	private MapEntity[] readEntities(DataInputStream reader) throws IOException {
		int numEntities;
		MapEntity[] entityArray = new MapEntity[numEntities = reader.readInt()];
		// 遍历所有实体以读取数据
		// 使用数据创建实体对象并添加到实体数组中
		nextEntity: for (int entityIdx = 0; entityIdx < numEntities; ++entityIdx) {
			short id = reader.readShort();
			short x = reader.readShort();
			short y = reader.readShort();
			short width = reader.readShort();
			short height = reader.readShort();
			// 本质就是读取entity属性信息
			byte type = reader.readByte();
			int labelCount = reader.readInt();
			String[] labels = null;
			if (this.newFormat) {
				if (labelCount != 0) {
					labels = new String[labelCount];

					for (int labelIdx = 0; labelIdx < labelCount; ++labelIdx) {
						reader.readUTF();
						labels[labelIdx] = reader.readUTF();
					}
				}
			} else if (labelCount != 0) {
				// In the old format the first label pair carries the id as text, so it
				// replaces the value read above and is not kept as a label.
				labels = new String[labelCount - 1];
				reader.readUTF();
				// Short.parseShort throws NumberFormatException for non-numeric text, which ends
				// loadMap through its catch.
				id = Short.parseShort(reader.readUTF());

				for (int labelIdx = 0; labelIdx < labelCount - 1; ++labelIdx) {
					reader.readUTF();
					labels[labelIdx] = reader.readUTF();
				}
			}

			entityArray[entityIdx] = new MapEntity(id, x, y, width, height, type,
					labels);
			if (!this.newFormat) {
				if (this.loadStage != 1) {
					// A separate MapEntity with the same values goes into the extra table, so the
					// returned array entry and the stored entry are different objects.
					MapEntity entity = new MapEntity(id, x, y, width, height, type,
							labels);
					int idx;
					// 按id升序插入
					for (idx = 0; idx < this.extraCounts[this.mapId]; ++idx) {
						// Same ascending insertion as insertSorted, on extraEntitiesByMap: insert
						// between a smaller id and a larger successor, replace an equal id,
						// otherwise decide after the loop.
						if (this.extraEntitiesByMap[this.mapId][idx].id < entity.id) {
							if (idx < this.extraCounts[this.mapId] - 1
									&& this.extraEntitiesByMap[this.mapId][idx + 1].id > entity.id) {
								int shiftIdx = this.extraCounts[this.mapId];
								while (shiftIdx > idx + 1) {
									this.extraEntitiesByMap[this.mapId][shiftIdx] = this.extraEntitiesByMap[this.mapId][shiftIdx
											- 1];
									shiftIdx--;
								}
								this.extraEntitiesByMap[this.mapId][idx + 1] = entity;
								this.extraCounts[this.mapId] = (byte) (this.extraCounts[this.mapId] + 1);
								continue nextEntity;
							}
						} else if (this.extraEntitiesByMap[this.mapId][idx].id == entity.id) {
							this.extraEntitiesByMap[this.mapId][idx] = entity;
							continue nextEntity;
						}
					}
					// Reached when no gap was found: an id below the first entry shifts everything
					// right, anything else is appended; e.g. ids [3, 7] become [1, 3, 7] for 1 and
					// [3, 7, 9] for 9.
					if (this.extraCounts[this.mapId] > 0 && entity.id < this.extraEntitiesByMap[this.mapId][0].id) {
						int shiftIdx = this.extraCounts[this.mapId];
						while (shiftIdx > 0) {
							this.extraEntitiesByMap[this.mapId][shiftIdx] = this.extraEntitiesByMap[this.mapId][shiftIdx
									- 1];
							--shiftIdx;
						}

						this.extraEntitiesByMap[this.mapId][0] = entity;
						this.extraCounts[this.mapId] = (byte) (this.extraCounts[this.mapId] + 1);

					} else {
						this.extraEntitiesByMap[this.mapId][this.extraCounts[this.mapId]] = entity;
						this.extraCounts[this.mapId] = (byte) (this.extraCounts[this.mapId] + 1);

					}

				} else {

					// Stage 1 entities go into the main table for mapId, replacing any entry with
					// the same id.
					this.insertSorted(entityArray[entityIdx]);
				}
			}
		}
		// New-format blocks leave loadStage alone, so they do not change which table later
		// old-format blocks use.
		if (!this.newFormat) {
			++this.loadStage;
		}

		return entityArray;
	}

	public final int getWidth() {
		// Map width in pixels; getHeight below gives the height the same way.
		return this.mapCols * this.tileWidth;
	}

	public final int getHeight() {
		return this.mapRows * this.tileHeight;
	}

	/**
	 * Returns the first fixed entity whose contains test accepts the rectangle, else the first
	 * active entity that does and has type bit 4 clear; null if none.
	 */
	public final MapEntity findEntity(int physicsX, int physicsY, int physicsWidth, int physicsHeight) {
		int entityIdx;
		for (entityIdx = 0; entityIdx < this.fixedEntities.length; ++entityIdx) {
			if (this.fixedEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				return this.fixedEntities[entityIdx];
			}
		}

		for (entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			if ((this.activeEntities[entityIdx].type & 4) == 0
					&& this.activeEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				return this.activeEntities[entityIdx];
			}
		}

		return null;
	}

	/**
	 * Like findEntity, but the first matching active entity ends the search: it is returned only
	 * when interactive, otherwise null comes back even if a later entity also matches. Fixed
	 * entities are returned without the interactive check.
	 */
	public final MapEntity findInteractable(int physicsX, int physicsY, int physicsWidth, int physicsHeight) {
		int entityIdx;
		for (entityIdx = 0; entityIdx < this.fixedEntities.length; ++entityIdx) {
			if (this.fixedEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				return this.fixedEntities[entityIdx];
			}
		}

		for (entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			if ((this.activeEntities[entityIdx].type & 4) == 0
					&& this.activeEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				if (this.activeEntities[entityIdx].interactive) {
					return this.activeEntities[entityIdx];
				}

				return null;
			}
		}

		return null;
	}

	/**
	 * Only entities with type bit 4 set count; fixed ones first, then active ones, where the first
	 * active match is returned only if interactive, otherwise null.
	 */
	public final MapEntity findFlaggedEntity(int physicsX, int physicsY, int physicsWidth, int physicsHeight) {
		int entityIdx;
		for (entityIdx = 0; entityIdx < this.fixedEntities.length; ++entityIdx) {
			if ((this.fixedEntities[entityIdx].type & 4) != 0
					&& this.fixedEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				return this.fixedEntities[entityIdx];
			}
		}

		for (entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			if ((this.activeEntities[entityIdx].type & 4) != 0
					&& this.activeEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				if (this.activeEntities[entityIdx].interactive) {
					return this.activeEntities[entityIdx];
				}

				return null;
			}
		}

		return null;
	}

	/**
	 * Grows activeEntities by one through a Vector copy, appending the new entity last, then
	 * inserts it into this map's sorted table, where an equal id replaces the existing entry.
	 */
	public final void addActiveEntity(MapEntity newEntity) {
		Vector entityVector = new Vector();
		for (int entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			entityVector.addElement(this.activeEntities[entityIdx]);
		}

		entityVector.addElement(newEntity);
		this.activeEntities = new MapEntity[entityVector.size()];

		for (int entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			this.activeEntities[entityIdx] = (MapEntity) entityVector.elementAt(entityIdx);
		}

		this.insertSorted(newEntity);
	}

	/**
	 * Returns active entities followed by fixed ones, in a new array on each call.
	 */
	public final MapEntity[] getAllEntities() {
		this.allEntities = new MapEntity[this.activeEntities.length + this.fixedEntities.length];

		for (int entityIdx = 0; entityIdx < this.allEntities.length; ++entityIdx) {
			if (entityIdx < this.activeEntities.length) {
				this.allEntities[entityIdx] = this.activeEntities[entityIdx];
			} else if (entityIdx >= this.activeEntities.length) {
				this.allEntities[entityIdx] = this.fixedEntities[entityIdx - this.activeEntities.length];

			}
		}

		return this.allEntities;
	}

	/**
	 * Tests a rectangle grown by 5 pixels in width and height. Among active entities the first
	 * match with bit 2 set and bit 8 clear ends the search, returned only if interactive; if none
	 * matches, the first entry of this map's extra table containing the rectangle is returned.
	 */
	public final MapEntity findTriggerEntity(int physicsX, int physicsY, int physicsWidth, int physicsHeight) {
		int entityIdx;
		for (entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			if (this.activeEntities[entityIdx].contains(physicsX, physicsY, physicsWidth + 5, physicsHeight + 5)
					&& (this.activeEntities[entityIdx].type & 8) == 0
					&& (this.activeEntities[entityIdx].type & 2) != 0) {
				if (this.activeEntities[entityIdx].interactive) {
					return this.activeEntities[entityIdx];
				}

				return null;
			}
		}

		for (entityIdx = 0; entityIdx < this.extraCounts[this.mapId]; ++entityIdx) {
			if (this.extraEntitiesByMap[this.mapId][entityIdx].contains(physicsX, physicsY, physicsWidth + 5,
					physicsHeight + 5)) {
				return this.extraEntitiesByMap[this.mapId][entityIdx];
			}
		}

		return null;
	}

	/**
	 * Only entities with type bit 8 set count; fixed ones first, then active ones, with no
	 * interactive check.
	 */
	public final MapEntity findMarkedEntity(int physicsX, int physicsY, int physicsWidth, int physicsHeight) {
		int entityIdx;
		for (entityIdx = 0; entityIdx < this.fixedEntities.length; ++entityIdx) {
			if ((this.fixedEntities[entityIdx].type & 8) != 0
					&& this.fixedEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				return this.fixedEntities[entityIdx];
			}
		}

		for (entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			if ((this.activeEntities[entityIdx].type & 8) != 0
					&& this.activeEntities[entityIdx].contains(physicsX, physicsY, physicsWidth, physicsHeight)) {
				return this.activeEntities[entityIdx];
			}
		}

		return null;
	}

	/**
	 * Copies the monster's position and hit box onto every active entity whose id equals its
	 * entityId.
	 */
	public final void syncEntityPositions(Monster npc) {
		// Values are cast to short, so numbers outside -32768 to 32767 wrap; selectedEntity is
		// left on the last matched entity.
		for (int entityIdx = 0; entityIdx < this.activeEntities.length; ++entityIdx) {
			if (npc.entityId == this.activeEntities[entityIdx].id) {
				this.selectedEntity = this.activeEntities[entityIdx];
				this.selectedEntity.x = (short) npc.x;
				this.selectedEntity.y = (short) npc.y;
				this.selectedEntity.width = (short) npc.hitWidth;
				this.selectedEntity.height = (short) npc.hitHeight;
			}
		}

	}

	// 更新NPC移动位置
	public final void refreshNpcPositions() {
		// For each monster in GameState.monsters, finds its entity in the current map's table by
		// entityId, moves it to the monster's spawn point and hit box size, and stores the
		// monster's origin as parameter text; monsters without an entity are skipped. Entities
		// with type bit 2 keep the origin at parameters 2 and 3, others at 1 and 2.
		System.out.println("更新npc移动位置");

		this.entityUpdates = GameState.monsters;

		for (int idx = 0; idx < entityUpdates.length; ++idx) {
			this.selectedEntity = this.findEntityById(this.mapId, this.entityUpdates[idx].entityId);
			if (this.selectedEntity == null) {
				System.out.println("tem为空");
				continue;
			} else {
				System.out.println("tem不为空");
			}
			this.selectedEntity.x = (short) this.entityUpdates[idx].spawnX;
			this.selectedEntity.y = (short) this.entityUpdates[idx].spawnY;
			this.selectedEntity.width = (short) this.entityUpdates[idx].hitWidth;
			this.selectedEntity.height = (short) this.entityUpdates[idx].hitHeight;
			if ((this.selectedEntity.type & 2) != 0) {
				this.selectedEntity.params[2] = this.labelPrefix + this.entityUpdates[idx].originX;
				this.selectedEntity.params[3] = this.labelPrefix + this.entityUpdates[idx].originY;
			} else {
				this.selectedEntity.params[1] = this.labelPrefix + this.entityUpdates[idx].originX;
				this.selectedEntity.params[2] = this.labelPrefix + this.entityUpdates[idx].originY;
			}

			// The id is already in the table, so this replaces the entry with the same object and
			// leaves the order unchanged.
			this.insertSorted(this.selectedEntity);
		}
		// activeEntities is rebuilt from the table, so it ends up in id order.
		this.activeEntities = new MapEntity[this.entityCounts[this.mapId]];

		for (int idx = 0; idx < this.entityCounts[this.mapId]; ++idx) {
			this.activeEntities[idx] = this.entitiesByMap[this.mapId][idx];
		}

		this.selectedEntity = null;
	}

	// 刷新当前实体切换数据
	public final void refreshEntity(int mapIndex, int targetId) {
		// 根据targetId寻找实体
		this.selectedEntity = this.findEntityById(mapIndex, targetId);
		// 寻找NpcSprite
		NpcSprite npc = GameState.findSlot(targetId);

		// The entity comes from map mapIndex and the NPC slot from the same id; the entity is
		// placed 10 pixels up and left of the NPC, and the NPC's x, y and slot are written as
		// parameter text, one index later for entities with type bit 2.
		if (this.selectedEntity != null) {
			this.selectedEntity.x = (short) (npc.x - 10);
			this.selectedEntity.y = (short) (npc.y - 10);
			this.selectedEntity.width = (short) npc.hitWidth;
			this.selectedEntity.height = (short) npc.hitHeight;
			// toBytes saves the origin rectangle, so it follows the NPC too.
			this.selectedEntity.originX = this.selectedEntity.x;
			this.selectedEntity.originY = this.selectedEntity.y;
			if ((this.selectedEntity.type & 2) != 0) {
				this.selectedEntity.params[3] = this.labelPrefix + npc.x;
				this.selectedEntity.params[4] = this.labelPrefix + npc.y;
				this.selectedEntity.params[5] = this.labelPrefix + npc.slot;
			} else {
				this.selectedEntity.params[2] = this.labelPrefix + npc.x;
				this.selectedEntity.params[3] = this.labelPrefix + npc.y;
				this.selectedEntity.params[4] = this.labelPrefix + npc.slot;
			}

			// insertSorted works on the table of mapId; when mapIndex equals mapId this just
			// replaces the entry found above.
			this.insertSorted(this.selectedEntity);
		}

		this.activeEntities = new MapEntity[this.entityCounts[mapIndex]];

		for (int entityIdx = 0; entityIdx < this.entityCounts[mapIndex]; ++entityIdx) {
			this.activeEntities[entityIdx] = this.entitiesByMap[mapIndex][entityIdx];
		}

		this.selectedEntity = null;
	}

	/**
	 * Works out the tile range covering the view, brings the back buffer up to date for it, copies
	 * the view out of the wrapping buffer, then draws decorations on top. The clip is saved first
	 * because blitBuffer changes it.
	 */
	public final void paint(Graphics g) {
		// 保存裁剪区域
		int gX = g.getClipX();

		int gY = g.getClipY();
		int gW = g.getClipWidth();
		int gH = g.getClipHeight();
		int startCol = this.cameraX / this.tileWidth;
		int startRow = this.cameraY / this.tileHeight;
		// One extra tile on each axis covers a camera that is not tile-aligned; e.g. cameraX 20,
		// 16-pixel tiles and a 240-pixel view give columns 1 to 17.
		int endCol = startCol + this.viewWidth / this.tileWidth + 1;
		int endRow = startRow + this.viewHeight / this.tileHeight + 1;
		int clampedStartCol = startCol < 0 ? 0 : startCol;
		// Ends past the map clamp to its last column or row; starts below 0 clamp to 0.
		int clampedEndCol = endCol < this.mapCols ? endCol : this.mapCols - 1;
		int clampedStartRow = startRow < 0 ? 0 : startRow;
		int clampedEndRow = endRow < this.mapRows ? endRow : this.mapRows - 1;
		if (this.dirty) {
			this.dirty = false;
			this.drawTiles(this.backGraphics, clampedStartCol, clampedStartRow, clampedEndCol, clampedEndRow);
			this.cachedLeft = clampedStartCol;
			this.cachedTop = clampedStartRow;
			this.cachedRight = clampedEndCol;
			this.cachedBottom = clampedEndRow;
		}

		// After a horizontal scroll only newly exposed columns are drawn: moving from columns
		// 0..16 to 1..17 draws column 17 alone, which lands in the buffer where column 0 was.
		if (this.cachedLeft != clampedStartCol) {
			int fromCol;
			int toCol;
			if (this.cachedLeft < clampedStartCol) {
				fromCol = this.cachedRight + 1;
				toCol = clampedEndCol;
			} else {
				fromCol = clampedStartCol;
				toCol = this.cachedLeft - 1;
			}

			this.drawTiles(this.backGraphics, fromCol, clampedStartRow, toCol, clampedEndRow);
			this.cachedLeft = clampedStartCol;
			this.cachedRight = clampedEndCol;
		}

		// Rows use the column range just stored, so a diagonal scroll fills both the new columns
		// and the new rows.
		if (this.cachedTop != clampedStartRow) {
			int fromRow;
			int toRow;
			if (this.cachedTop < clampedStartRow) {
				fromRow = this.cachedBottom + 1;
				toRow = clampedEndRow;
			} else {
				fromRow = clampedStartRow;
				toRow = this.cachedTop - 1;
			}

			this.drawTiles(this.backGraphics, clampedStartCol, fromRow, clampedEndCol, toRow);
			this.cachedTop = clampedStartRow;
			this.cachedBottom = clampedEndRow;
		}

		// Buffer coordinates of the view's corners; when an end is not past its start, the view
		// wraps around that buffer edge and is copied in two pieces on that axis, four when both
		// wrap.
		int bufX = this.cameraX % this.backBuffer.getWidth();
		int bufEndY;
		int bufY = this.cameraY % this.backBuffer.getHeight();
		int bufEndX = (this.cameraX + this.viewWidth) % this.backBuffer.getWidth();
		bufEndY = (this.cameraY + this.viewHeight) % this.backBuffer.getHeight();
		if (bufEndX > bufX) {
			if (bufEndY > bufY) {
				this.blitBuffer(g, bufX, bufY, this.viewWidth, this.viewHeight, 0, 0);
			} else {
				this.blitBuffer(g, bufX, bufY, this.viewWidth, this.viewHeight - bufEndY, 0, 0);
				this.blitBuffer(g, bufX, 0, this.viewWidth, bufEndY, 0, 0 + this.viewHeight - bufEndY);
			}
		} else if (bufEndY > bufY) {
			this.blitBuffer(g, bufX, bufY, this.viewWidth - bufEndX, this.viewHeight, 0, 0);
			this.blitBuffer(g, 0, bufY, bufEndX, this.viewHeight, this.viewWidth - bufEndX, 0);
		} else {
			this.blitBuffer(g, bufX, bufY, this.viewWidth - bufEndX, this.viewHeight - bufEndY, 0, 0);
			this.blitBuffer(g, bufX, 0, this.viewWidth - bufEndX, bufEndY, 0, 0 + this.viewHeight - bufEndY);
			this.blitBuffer(g, 0, bufY, bufEndX, this.viewHeight - bufEndY, this.viewWidth - bufEndX, 0);
			this.blitBuffer(g, 0, 0, bufEndX, bufEndY, this.viewWidth - bufEndX, 0 + this.viewHeight - bufEndY);
		}

		// Restores the caller's clip before decorations, which are drawn straight to g.
		g.setClip(gX, gY, gW, gH);
		for (int decoIdx = 0; decoIdx < this.decorIds.length; ++decoIdx) {
			// A decoration id of 0 keeps currentTile from the previous decoration.
			if (this.decorIds[decoIdx] != 0) {
				this.currentTile = this.findTile(this.decorIds[decoIdx]);
			}

			// Decoration y is its bottom edge, so the visibility test starts one image height
			// above it; anchor 36 is BOTTOM|LEFT to match.
			if (GfxUtil.rectsIntersect(this.decorXs[decoIdx], this.decorYs[decoIdx] -
					this.currentTile.image.getHeight(),
					this.currentTile.image.getWidth(), this.currentTile.image.getHeight(),
					this.cameraX, this.cameraY,
					this.viewWidth, this.viewHeight)) {
				g.drawRegion(this.currentTile.image, 0, 0,
						this.currentTile.image.getWidth(),
						this.currentTile.image.getHeight(),
						this.currentTile.transform, this.decorXs[decoIdx] -
						this.cameraX,
						this.decorYs[decoIdx] - this.cameraY, 36);
			}
		}

		this.currentTile = null;
	}

	/**
	 * Copies the buffer rectangle at (srcX, srcY) to (dstX, dstY) by clipping to the destination
	 * and drawing the whole buffer shifted by destination minus source; anchor 20 is TOP|LEFT. The
	 * clip stays set, so paint restores it afterwards.
	 */
	private void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int dstX, int dstY) {
		graphics.setClip(dstX, dstY, width, height);
		graphics.clipRect(dstX, dstY, width, height);
		this.drawOffsetX = dstX - srcX;
		this.drawOffsetY = dstY - srcY;
		graphics.drawImage(this.backBuffer, this.drawOffsetX, this.drawOffsetY, 20);
	}

	/**
	 * Moves the camera without clamping or marking the buffer dirty; the next paint draws the
	 * newly exposed tiles.
	 */
	public final void scroll(int dx, int dy) {
		this.cameraX += dx;
		this.cameraY += dy;
	}

	/**
	 * Places the camera so the given map point sits near the view centre, clamped to the map
	 * edges; (0, 0) is replaced by the first layer's position when GameState.layers is not empty.
	 * The camera's tile indices are recorded afterwards.
	 */
	public final void centerOn(int mapCenterX, int mapCenterY) {
		if (GameState.layers.length > 0 && mapCenterX == 0 && mapCenterY == 0) {
			mapCenterX = GameState.layers[0].x;
			mapCenterY = GameState.layers[0].y;
		}

		this.cameraX = mapCenterX;
		this.cameraY = mapCenterY;
		System.out.println("地图长宽：" + "x:" + this.mapCols * this.tileWidth + "y:" + this.mapRows * this.tileHeight
				+ "mapid:" + this.mapId);
		System.out.println("设置镜头：" + "x:" + this.cameraX + "y:" + this.cameraY);
		System.out.println("mapid:" + this.mapId);
		int mapWidth = this.mapCols * this.tileWidth;
		int mapHeight = this.mapRows * this.tileHeight;
		int halfViewWidth = this.viewWidth >> 1;
		int halfViewHeight = this.viewHeight >> 1;
		// 水平方向限制镜头在地图范围内
		if (mapCenterX <= halfViewWidth) {
			this.cameraX = 0;
		} else if (mapCenterX >= mapWidth - halfViewWidth) {
			// Near the right edge the view lines up with the map's right edge.
			this.cameraX = mapWidth - this.viewWidth;
		} else {
			// Interior points subtract half of GameState.screenWidth and 10 more pixels; e.g.
			// centre 400 with a 240-pixel screen gives cameraX 270.
			this.cameraX = mapCenterX - GameState.screenWidth / 2;
			this.cameraX -= 10;
		}

		// 垂直方向限制镜头在地图范围内
		if (mapCenterY <= halfViewHeight) {
			this.cameraY = 0;
		} else if (mapCenterY >= mapHeight - halfViewHeight) {
			this.cameraY = mapHeight - this.viewHeight;
		} else {
			// E.g. centre 300 with a 320-pixel view height gives cameraY 140 on a tall enough map.
			this.cameraY = mapCenterY;
			this.cameraY -= halfViewHeight;
		}

		this.viewTileCol = this.cameraX / this.tileWidth;
		this.viewTileRow = this.cameraY / this.tileHeight;
		this.tileRowOffset = this.viewTileRow;
		this.tileColOffset = this.viewTileCol;
		// The offsets keep the tile index only when it is negative; otherwise they are 0.
		if (this.tileRowOffset > 0) {
			this.tileRowOffset = 0;
		}
		if (this.tileColOffset > 0) {
			this.tileColOffset = 0;
		}
	}

	// 将指定范围的图块画到环形缓冲区
	private void drawTiles(Graphics graphics, int startCol, int startRow, int endCol, int endRow) {
		// Draws layer 0 for the inclusive tile range at positions wrapped by the buffer size; id 0
		// is filled black and a nonzero id with no tile found leaves that cell as it was. E.g.
		// startCol 17 with 16-pixel tiles and a 272-pixel buffer starts at buffer x 0.
		int tileX = startCol * this.tileWidth % this.backBuffer.getWidth();
		int firstTileY = startRow * this.tileHeight % this.backBuffer.getHeight();
		for (int col = startCol; col <= endCol; ++col) {
			int tileY = firstTileY;

			for (int row = startRow; row <= endRow; ++row) {
				short tileId;
				if ((tileId = this.tileLayers[0][row][col]) != 0) {
					TileImage tileImage;
					if ((tileImage = this.findTile(tileId)) != null) {
						Image image = tileImage.image;
						int transform = tileImage.transform;
						graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tileX, tileY,
								0);
					}
				} else {
					if (tileId == 0) {
						graphics.setColor(0);
						graphics.fillRect(tileX, tileY, this.tileWidth, this.tileHeight);
					}
				}

				// Each step wraps by the buffer size, so a range crossing the buffer edge
				// continues from 0.
				tileY = (tileY += this.tileHeight) % this.backBuffer.getHeight();
			}

			tileX = (tileX += this.tileWidth) % this.backBuffer.getWidth();
		}

	}

	/**
	 * Puts the entity into the table of mapId keeping ids ascending: between a smaller id and a
	 * larger successor, over an equal id, else at the front when smaller than all or at the end.
	 * E.g. ids [3, 7] take 5 at index 1, and re-inserting 7 replaces the entry at index 1. Each
	 * map has 100 slots, so a 101st entry throws ArrayIndexOutOfBoundsException.
	 */
	private void insertSorted(MapEntity newEntity) {
		int sortIdx;

		for (sortIdx = 0; sortIdx < this.entityCounts[this.mapId]; ++sortIdx) {
			if (this.entitiesByMap[this.mapId][sortIdx].id < newEntity.id) {
				if (sortIdx < this.entityCounts[this.mapId] - 1
						&& this.entitiesByMap[this.mapId][sortIdx + 1].id > newEntity.id) {
					for (int shiftIdx = this.entityCounts[this.mapId]; shiftIdx > sortIdx + 1; --shiftIdx) {
						this.entitiesByMap[this.mapId][shiftIdx] = this.entitiesByMap[this.mapId][shiftIdx - 1];
					}

					this.entitiesByMap[this.mapId][sortIdx + 1] = newEntity;
					this.entityCounts[this.mapId]++;
					return;
				}
			} else if (this.entitiesByMap[this.mapId][sortIdx].id == newEntity.id) {
				this.entitiesByMap[this.mapId][sortIdx] = newEntity;
				return;
			}
		}

		if (this.entityCounts[this.mapId] > 0 && newEntity.id < this.entitiesByMap[this.mapId][0].id) {
			for (sortIdx = this.entityCounts[this.mapId]; sortIdx > 0; --sortIdx) {
				this.entitiesByMap[this.mapId][sortIdx] = this.entitiesByMap[this.mapId][sortIdx - 1];
			}

			this.entitiesByMap[this.mapId][0] = newEntity;
			this.entityCounts[this.mapId]++;
		} else {
			this.entitiesByMap[this.mapId][this.entityCounts[this.mapId]] = newEntity;
			this.entityCounts[this.mapId]++;
		}

	}

	/**
	 * Relies on the ascending order: it compares the target with the middle entry and scans one by
	 * one downwards or upwards from there. E.g. ids [2, 4, 6, 8] and target 4: index 2 holds 6, so
	 * indices 2 and 1 are checked and index 1 is returned.
	 */
	public final MapEntity findEntityById(int mapIndex, int targetId) {
		if (this.entityCounts[mapIndex] == 0) {
			return null;
		} else if (this.entityCounts[mapIndex] == 1) {
			return this.entitiesByMap[mapIndex][0].id == targetId ? this.entitiesByMap[mapIndex][0] : null;
		}
		int middleIndex = this.entityCounts[mapIndex] / 2;
		if (this.entitiesByMap[mapIndex][middleIndex].id > targetId) {
			for (int k = middleIndex; k >= 0; --k) {
				if (this.entitiesByMap[mapIndex][k].id == targetId) {
					return this.entitiesByMap[mapIndex][k];
				}

				if (k == 0) {
					return null;
				}
			}

			return null;
		} else if (this.entitiesByMap[mapIndex][middleIndex].id < targetId) {
			for (int k = middleIndex + 1; k < this.entityCounts[mapIndex]; ++k) {
				if (this.entitiesByMap[mapIndex][k].id == targetId) {
					return this.entitiesByMap[mapIndex][k];
				}

				if (k == this.entityCounts[mapIndex] - 1) {
					return null;
				}
			}

			return null;
		} else {
			return this.entitiesByMap[mapIndex][middleIndex];
		}
	}

	/**
	 * Removes the first entry with the id from map mapIndex's table, marking it not interactive,
	 * shifts later entries left and rebuilds activeEntities from that table; an absent id changes
	 * nothing.
	 */
	public final void removeEntity(int mapIndex, int targetId) {

		for (int entityIdx = 0; entityIdx < this.entityCounts[mapIndex]; ++entityIdx) {
			if (this.entitiesByMap[mapIndex][entityIdx].id == targetId) {
				this.entitiesByMap[mapIndex][entityIdx].interactive = false;

				for (int shiftIdx = entityIdx; shiftIdx < this.entityCounts[mapIndex]; ++shiftIdx) {
					this.entitiesByMap[mapIndex][shiftIdx] = this.entitiesByMap[mapIndex][shiftIdx + 1];
				}

				this.entityCounts[mapIndex]--;
				this.activeEntities = new MapEntity[this.entityCounts[mapIndex]];

				for (int labelIdx = 0; labelIdx < this.entityCounts[mapIndex]; ++labelIdx) {
					this.activeEntities[labelIdx] = this.entitiesByMap[mapIndex][labelIdx];
				}

				return;
			}
		}
	}

	/**
	 * Stores labelValue as decimal text in parameter 0 of the entity found in map mapIndex,
	 * re-inserts it into the table of mapId, and rebuilds activeEntities from mapIndex's table
	 * even when nothing was found.
	 */
	public final void setEntityLabel(int mapIndex, int targetId, int labelValue) {

		this.selectedEntity = this.findEntityById(mapIndex, targetId);
		if (this.selectedEntity != null) {
			this.selectedEntity.params[0] = new StringBuffer().append(labelValue).toString();
			this.insertSorted(this.selectedEntity);
		}

		this.selectedEntity = null;
		this.activeEntities = new MapEntity[this.entityCounts[mapIndex]];

		for (int entityIdx = 0; entityIdx < this.entityCounts[mapIndex]; ++entityIdx) {
			this.activeEntities[entityIdx] = this.entitiesByMap[mapIndex][entityIdx];
		}

	}

	/**
	 * Checks each tileset whose firstId..lastId range holds the id, starting at index id minus
	 * firstId, capped at the last tile, and scanning down; this finds the tile when ids rise along
	 * the array, gaps allowed. E.g. ids [10, 12, 15]: 12 starts at index 2, sees 15, then matches
	 * at index 1; 11 scans past 0 and moves on to the next tileset.
	 */
	private TileImage findTile(int tileId) {
		for (int tilesetIdx = 0; tilesetIdx < this.tilesets.length; ++tilesetIdx) {
			TileImage tile = null;
			Tileset tileset;
			if (tileId >= (tileset = this.tilesets[tilesetIdx]).firstId
					&& tileId <= (tileset = this.tilesets[tilesetIdx]).lastId) {
				int index = tileId - tileset.firstId;
				// 三目运算符 想当于if else
				int tileIdx = index < tileset.tiles.length ? index : tileset.tiles.length - 1;

				while (true) {
					if (tileIdx < 0) {
						tile = null;
						break;
					}

					if (tileset.tiles[tileIdx].id == tileId) {
						tile = tileset.tiles[tileIdx];
						break;
					}

					--tileIdx;
				}
			}

			if (tile != null) {
				return tile;
			}
		}

		return null;
	}

	// 序列化/反序列化
	public final byte[] toBytes() throws IOException {
		// Writes all 100 maps in order: the entry count as one byte, then per entity its parameter
		// count and strings, id, origin rectangle and type; then the extra count and extra
		// entries, which save their current rectangle instead.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		for (int entityIdx = 0; entityIdx < this.entityCounts.length; ++entityIdx) {
			dos.writeByte(this.entityCounts[entityIdx]);

			int labelIdx;
			for (labelIdx = 0; labelIdx < this.entityCounts[entityIdx]; ++labelIdx) {
				dos.writeByte(this.entitiesByMap[entityIdx][labelIdx].params.length);

				for (int labelIdx2 = 0; labelIdx2 < this.entitiesByMap[entityIdx][labelIdx].params.length;
						++labelIdx2) {
					dos.writeUTF(this.entitiesByMap[entityIdx][labelIdx].params[labelIdx2]);
				}

				dos.writeShort(this.entitiesByMap[entityIdx][labelIdx].id);
				dos.writeShort(this.entitiesByMap[entityIdx][labelIdx].originX);
				dos.writeShort(this.entitiesByMap[entityIdx][labelIdx].originY);
				dos.writeShort(this.entitiesByMap[entityIdx][labelIdx].originWidth);
				dos.writeShort(this.entitiesByMap[entityIdx][labelIdx].originHeight);
				dos.writeByte(this.entitiesByMap[entityIdx][labelIdx].type);
			}

			dos.writeByte(this.extraCounts[entityIdx]);

			for (labelIdx = 0; labelIdx < this.extraCounts[entityIdx]; ++labelIdx) {
				dos.writeByte(this.extraEntitiesByMap[entityIdx][labelIdx].params.length);
				for (int labelIdx2 = 0; labelIdx2 < this.extraEntitiesByMap[entityIdx][labelIdx].params.length;
						++labelIdx2) {
					dos.writeUTF(this.extraEntitiesByMap[entityIdx][labelIdx].params[labelIdx2]);
				}

				dos.writeShort(this.extraEntitiesByMap[entityIdx][labelIdx].id);
				dos.writeShort(this.extraEntitiesByMap[entityIdx][labelIdx].x);
				dos.writeShort(this.extraEntitiesByMap[entityIdx][labelIdx].y);
				dos.writeShort(this.extraEntitiesByMap[entityIdx][labelIdx].width);
				dos.writeShort(this.extraEntitiesByMap[entityIdx][labelIdx].height);
				dos.writeByte(this.extraEntitiesByMap[entityIdx][labelIdx].type);
			}
		}

		byte[] resultBytes = baos.toByteArray();
		baos.close();
		return resultBytes;
	}

	public final void fromBytes(byte[] data) throws IOException {
		// Reads the toBytes layout back, replacing the tables and counts of every map; Java
		// evaluates constructor arguments left to right, so the five shorts and the type fill id,
		// x, y, width, height and type in stream order. activeEntities is not rebuilt here; a
		// later loadMap of an old-format map picks up the restored table.
		ByteArrayInputStream bais = new ByteArrayInputStream(data);

		DataInputStream dis = new DataInputStream(bais);
		for (int entityIdx = 0; entityIdx < this.entityCounts.length; ++entityIdx) {
			this.entityCounts[entityIdx] = dis.readByte();

			int labelIdx;
			for (labelIdx = 0; labelIdx < this.entityCounts[entityIdx]; ++labelIdx) {
				String[] tempLabels = new String[dis.readByte()];

				int labelIdx2;
				for (labelIdx2 = 0; labelIdx2 < tempLabels.length; ++labelIdx2) {
					tempLabels[labelIdx2] = dis.readUTF();
				}

				this.entitiesByMap[entityIdx][labelIdx] = new MapEntity(dis.readShort(), dis.readShort(),
						dis.readShort(), dis.readShort(), dis.readShort(), dis.readByte(), tempLabels);
			}

			this.extraCounts[entityIdx] = dis.readByte();

			for (labelIdx = 0; labelIdx < this.extraCounts[entityIdx]; ++labelIdx) {
				String[] tempLabels = new String[dis.readByte()];
				for (int labelIdx2 = 0; labelIdx2 < tempLabels.length; ++labelIdx2) {
					tempLabels[labelIdx2] = dis.readUTF();
				}
				this.extraEntitiesByMap[entityIdx][labelIdx] = new MapEntity(dis.readShort(), dis.readShort(),
						dis.readShort(), dis.readShort(), dis.readShort(), dis.readByte(), tempLabels);
			}
		}

	}
}
