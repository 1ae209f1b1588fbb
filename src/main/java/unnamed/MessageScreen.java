/*
 * A two-tab message screen with a send button at the top, the tabs below it and one scrolling
 * panel under them. The panel is either the user's own paged messages or the system messages,
 * shown as the latest ones or as all of them. onUpdate passes focus between the button, the tabs
 * and the active panel. onItemEvent opens, deletes or pages messages and rebuilds the panel when
 * the tab changes. Paging is handed to PrevPageTask or NextPageTask after the loading indicator is
 * shown, and the static helpers at the end give package code access to the private refill and
 * delete steps.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class MessageScreen extends BaseScreen {
	
	/**
	 * This paging state is static, so the user's message page survives across screen instances.
	 * pageIndex is the requested page and shownPage is the page that was served.
	 */
	private static int pageIndex = 1;
	private static int pageSize = 10;
	private static int totalCount;
	private static int shownPage;
	/**
	 * Paging for the system messages is held per instance and used by loadPage.
	 */
	private int listPageIndex = 1;
	private int listPageSize =10;
	private int listTotal;
	private int listShownPage;
	private ItemList tabs;
	/**站内信*/
	public ItemList myPanel;
	/**系统消息*/
	public ItemList systemPanel;
	/**站内信*/
	public static Vector messages;
	/**最新的系统消息*/
	public static Vector latestMessages;
	/**全部系统消息*/
	public static Vector allMessages;
	/**用户选择要查看的消息*/
	public static MessageRecord selected = null;
	/**是否查看全部系统消息*/
	private boolean showAll = false;
	private TextItem sendButton;
	/**
	 * 已读消息, 消息 id 对应记录号
	 */
	private static Hashtable readMessages;
	/**
	 * 消息内容的起始坐标
	 */
	private int contentY;

	public MessageScreen() {
		type = 2;
		title = "消息";
		// Messages must be loaded before the panel is built, because buildMyPanel iterates the
		// messages vector.
		loadMessages();
		FONT = Resources.defaultFont;
		// 发站内信按钮
		contentY = y;
		contentY += 2;
		sendButton = new TextItem("发消息", Resources.buttonFont, Resources.buttonFont.stringWidth("发消息"));
		sendButton.style = 1;
		sendButton.x = x + (width - sendButton.width) / 2;
		sendButton.y = contentY;
		sendButton.height = 21;
		sendButton.active = false;
		addItem(sendButton);
		contentY += sendButton.height;
		contentY += 2;
		
		tabs = createTabs("我的消息", "系统消息", x, contentY, width, 25, 6);
		
		contentY += 25;
		
		buildMyPanel();
		addItem(myPanel);
		// The panel starts unfocused so that keys go first through the button and tab logic in
		// onUpdate.
		myPanel.focused = false;
	}
	/**
	 * 构建我的消息列表
	 * pageIndex,pageSize,shownPage
	 */
	public final void buildMyPanel() {
		// The panel is rebuilt from scratch each time; the old instance is discarded by the
		// caller.
		myPanel = new ScrollView();
		myPanel.setWidth(width);
		myPanel.scrollable = true;
		myPanel.focused = false;
		myPanel.listener = this;
		for(int i = 0; i < messages.size(); i++) {
			MessageRecord record = (MessageRecord)messages.elementAt(i);
			ItemBox box = new ItemBox();
			box.width = myPanel.innerWidth;
			ContentPanel p = new ContentPanel();
			p.lineSpacing = 5;
			p.paddingY = 2;
			p.paddingX = 2;
			p.font = Resources.defaultFont;
			p.opaque = false;
			box.setContent(p);
			// Both branches give every row exactly two selectables, index 0 to view and index 1 to
			// delete, which onItemEvent checks through box.content.selectedIndex. Status 1 rows
			// also get the message icon.
			if(record.status == 1) {
				p.addText(record.sender, 0);
				p.addItem(new ImageHolder(GameContext.messageIcon));
				p.addSubText(Utils.formatDate(record.time), 0);
				p.addText(Utils.wrapText(record.content, p.innerWidth, p.font), 0);
				Item it = p.addText("查看", 0x59A9DE);
				p.selectables.addElement(p.elements.lastElement());
				Item del = new Item(0x59A9DE, "删除", p.font);
				p.addItem(del);
				// The delete label is placed on the same line, 10 pixels to the right of the view
				// label.
				del.x = it.x + it.width + 10;
				p.selectables.addElement(p.elements.lastElement());
				p.focused = false;
				
			} else {
				p.addText(record.sender, 0);
				p.addSubText(Utils.formatDate(record.time), 0);
				Item it = null;
				p.addText(Utils.wrapText(record.content, p.innerWidth, p.font), 0);
				/**
				 * 增加删除按钮
				 */
				Item item = p.addText("查看", 0x59A9DE);
				p.selectables.addElement(p.elements.lastElement());
				it = new Item(0x59A9DE, "删除", p.font);
				p.addItem(it);
				it.x = item.x + item.width + 10;
				p.selectables.addElement(p.elements.lastElement());
				p.focused = false;
			}
			// Preselecting index 0 makes view the default action of each row.
			p.select(0);
			box.setContent(p);
			myPanel.append(box);
			box.setContent(p);
		}
		
		// Message rows come first and in the same order as messages, so a row's index is also its
		// index in the vector. The hint row or the pager row is added after them.
		if(messages.size() == 0) {
			myPanel.append(Utils.createEmptyHint(myPanel.innerWidth, (byte)(baseWidth / 40)));
		}
		else {
			//重置翻页按钮
			Utils.addPager(myPanel, baseWidth, totalCount, shownPage);
		}
		
		myPanel.setBounds(x, contentY, width, height + 25 - contentY);
		myPanel.focused = false;
	}

	/**
	 * 构建系统消息列表
	 * listPageIndex,listPageSize,listShownPage
	 */
	private void buildSystemPanel() {
		systemPanel = new ScrollView();
		systemPanel.setWidth(width);
		systemPanel.scrollable = true;
		systemPanel.focused = false;
		systemPanel.listener = this;
		Vector msgs;
		// The showAll flag decides which cached vector fills the panel.
		if(showAll){
			msgs = allMessages;
		}
		else{
			msgs = latestMessages;
		}
		for(int i = 0, n = msgs.size(); i < n; i++) {
			MessageRecord record = (MessageRecord)msgs.elementAt(i);
			ItemBox box = new ItemBox();
			box.width = systemPanel.innerWidth;
			ContentPanel p = new ContentPanel();
			p.lineSpacing = 5;
			p.paddingY = 2;
			p.paddingX = 2;
			p.font = Resources.defaultFont;
			p.opaque = false;
			box.setContent(p);
			p.addText("系统", 0);
			p.addSubText(record.time, 0);
			p.addText(Utils.wrapText(record.content, p.innerWidth, p.font), 0);
			p.focused = false;
			p.select(0);
			box.setContent(p);
			systemPanel.append(box);
			box.setContent(p);
		}
		if(showAll){
			if(allMessages.size() == 0) {
				systemPanel.append(Utils.createEmptyHint(systemPanel.innerWidth, (byte)(baseWidth / 40)));
			}
			else {
				Utils.addPager(systemPanel, baseWidth, listTotal, listShownPage);
			}
		}else{
			if(latestMessages.size() == 0) {
				systemPanel.append(Utils.createHint(systemPanel.innerWidth, (byte)(baseWidth / 40),"没有最新的系统消息，请点击查看更多"));
			}
			{
				// This block runs without a condition, so the latest view always ends with a
				// kind-1 box whose single link is 查看更多. onItemEvent answers that link by switching
				// to showAll.
				ItemBox n;
				(n = new ItemBox()).kind = 1;
				n.width = systemPanel.innerWidth;
				ContentPanel x = new ContentPanel();
				x.lineSpacing = (byte)(baseWidth / 40);
				x.paddingY = 2;
				x.paddingX = 2;
				x.font = Resources.defaultFont;
				x.opaque = false;
				n.setContent(x);
				x.setTitle("");
				x.addLink("查看更多", 0x59A9DE);
				x.selectables.addElement( x.elements.lastElement());
				n.setContent(x);
				systemPanel.append(n);
				n.setContent(x);
			}
		}
		
		systemPanel.setBounds(x, contentY, width, height + 25 - contentY);
		systemPanel.focused = false;
	}
	
	private static void loadMessages() {
		// lastTotal and lastPage are read right after the fetch, so they describe this call.
		messages = GameContext.fetchMessages(pageIndex, pageSize);
		totalCount = GameContext.lastTotal;
		// pageIndex becomes the page the fetch served (the requested one, kept within the pages
		// there are).
		pageIndex = shownPage = GameContext.lastPage;
		System.out.println("......handleMsgs..........1");
		readMessages = Utils.loadReadMessages();
		System.out.println("......handleMsgs..........2:" + readMessages.size());
		// Read state is synchronised here: status 1 records are written to the read store, and any
		// other record whose id is already stored gets status 1. The map is then reloaded because
		// markRead changed the store.
		for(int i = 0, n =  messages.size(); i < n; i++) {
			MessageRecord m = (MessageRecord)messages.elementAt(i);
			if(m.status == 1) {
				System.out.println("write...1:" + m.id);
				Utils.markRead(m.id);
				System.out.println("write...2");
			} else {
				if(readMessages.containsKey(m.id)) {
					m.status = 1;
				}
			}
		}
		//重新读取已读记录
		readMessages = Utils.loadReadMessages();

	}
	
	public final void onUpdate() {
		super.onUpdate();
		// Focus works as a small state machine. From the button, action 6 moves down to the tabs.
		// From the tabs, action 1 goes up to the button, action 6 goes into the current tab's
		// panel, and actions 2 and 5 switch tabs. From a panel, action 1 on the first row, or an
		// empty panel, returns focus to the tabs.
		if(sendButton.active) {
			if(GameCore.instance.action == 6) {
				sendButton.active = false;
				tabs.focused = true;
			} else {
				sendButton.onUpdate();
			}
		} else {
			if(tabs.focused) {
				if(GameCore.instance.action == 1) {
					tabs.focused = false;
					sendButton.active = true;
				} else 
				if(GameCore.instance.action == 6) {
					if(tabs.selectedIndex == 0) {
						tabs.focused = false;
						myPanel.focused = true;
						myPanel.activate();
					} else if(tabs.selectedIndex == 1) {
						tabs.focused = false;
						systemPanel.focused = true;
						systemPanel.activate();
					}
				} else if(GameCore.instance.action == 2 || GameCore.instance.action == 5) {
					tabs.onUpdate();
				}
			} else {//list is focused
				if(myPanel != null && myPanel.focused) {
					// && binds tighter than ||, so an empty panel returns focus whatever the
					// action is.
					if(myPanel.selectedIndex == 0 && GameCore.instance.action == 1 || myPanel.elements.size() == 0) {
						tabs.focused = true;
						myPanel.focused = false;
						((ItemBox)myPanel.getSelected()).content.focused = false;
						// Setting the selection to −1 and refreshing it clears the highlight of
						// the row being left.
						myPanel.selectedIndex = -1;
						myPanel.refreshSelection();
					}
					else
						myPanel.onUpdate();
				} else if(systemPanel != null && systemPanel.focused) {
					if(systemPanel.selectedIndex == 0 && GameCore.instance.action == 1 || systemPanel.elements.size() == 0) {
						tabs.focused = true;
						systemPanel.focused = false;
						((ItemBox)systemPanel.getSelected()).content.focused = false;
						systemPanel.selectedIndex = -1;
						systemPanel.refreshSelection();
					}
					else
						systemPanel.onUpdate();
				}
			}
		}
	}

	public final void onItemEvent(Object item, int action) {
		
		super.onItemEvent(item, action);
		// selected is cleared on every event, so it only holds a record chosen by this event.
		selected = null;
		if(item == myPanel) {
			Item o = myPanel.getSelected();
			switch(o.kind) {
			//具体的每一项 
			case 0: 
				final ItemBox box = (ItemBox)myPanel.getSelected();
				selected = (MessageRecord)messages.elementAt(myPanel.selectedIndex);
				// For status 1 records, viewing first deletes the stored read record and resets
				// the status to 0 before screen 16 opens. Source 0 tells that screen the record
				// came from the user's own messages.
				if(selected.status == 1) {
					//查看
					if(box.content.selectedIndex == 0) {
						//删除已读记录
						deleteById(selected.id);
						selected.status = 0;
						PendingMessage.message = selected;
						PendingMessage.source = 0;
						GameContext.controller.nextScreen = 16;
					} else {//删除
						confirmDelete();
					}
				} else {
					//查看
					if(box.content.selectedIndex == 0) {
						PendingMessage.message = selected;
						PendingMessage.source = 0;
						GameContext.controller.nextScreen = 16;
					}else{
					//删除
						if(box.content.selectedIndex == 1) {
							confirmDelete();
						} else
						return;
					}
				}
				break;
			case 1:
				
				// Kind-1 boxes are treated as pager rows. The text 上一页 pages back, and any other
				// link pages forward.
				if(((Item)((ItemBox)o).content.selectables.elementAt(((ItemBox)o).content.selectedIndex)).text.equals("上一页")) {
					System.out.println("...prePage");
					pageIndex--;
					openMyPage();
				} else {
					System.out.println("...nextPage");
					pageIndex++;
					openMyPage();
				}
				break;
			}
			
		} else if(item == systemPanel) {
			Item o = systemPanel.getSelected();
			switch(o.kind) {
			case 0:
				// The row index selects from whichever vector is currently shown, and source 1
				// marks the record as a system message.
				if(o instanceof ItemBox) {
					if(showAll){
						selected = (MessageRecord)allMessages.elementAt(systemPanel.selectedIndex);
					}
					else{
						selected = (MessageRecord)latestMessages.elementAt(systemPanel.selectedIndex);
					}
					PendingMessage.message = selected;
					PendingMessage.source = 1;
					GameContext.controller.nextScreen = 16;
				} 
				break;
			case 1:
				ItemBox ibox = (ItemBox)o;
				Item j = (Item)ibox.content.selectables.elementAt(ibox.content.selectedIndex);
				// The link text picks the action. 查看更多 switches to all messages and loads them
				// through the same task path as paging.
				if(j.text.equals("上一页")){
					System.out.println("...prePage");
					listPageIndex--;
					openSystemPage();
				}
				else if(j.text.equals("下一页")){
					System.out.println("...nextPage");
					listPageIndex++;
					openSystemPage();
				}else if(j.text.equals("查看更多")){
					showAll = true;
					openSystemPage();
				}
				break;
			}
			
		} else if(item == tabs) {
			// Tab 0 rebuilds the panel from the cached messages without fetching again. Tab 1
			// fetches through the loading path on its first visit, when latestMessages is still
			// null, and afterwards rebuilds from the cache.
			if(tabs.selectedIndex == 0) {
				items.removeElement(myPanel);
				items.removeElement(systemPanel);
				//重置
				buildMyPanel();
				items.addElement(myPanel);
				myPanel.focused = false;
				if(systemPanel != null){
					systemPanel.focused = false;
				}
			} else if(tabs.selectedIndex == 1) {
				if(latestMessages == null) {
					openSystemPage();
				} else {
					items.removeElement(myPanel);
					items.removeElement(systemPanel);
					/**更新*/
					buildSystemPanel();
					items.addElement(systemPanel);
					systemPanel.focused = false;
					myPanel.focused = false;

				}
			}
		} else if(item == sendButton) {//发站内信
			System.out.println("sendMsgBtn perss");
			// Code 5 is the same screen code MainMenu sends for its fourth entry.
			GameContext.controller.nextScreen = 5;
		}
	}

	public final void onEnter() {
		super.onEnter();
	}

	public final void onLeave() {
		super.onLeave();
	}

	public final void goBack() {
		GameContext.controller.nextScreen = 0;
	}

	private void openMyPage() {
		GameContext.showLoading();
		new PrevPageTask(this).start();
	}
	
	private void openSystemPage(){
		GameContext.showLoading();
		new NextPageTask(this).start();
	}
	
	static void reloadMessages() {
		loadMessages();
	}

    /**
     * The first record whose id matches is removed and the search stops. The id of me must be
     * non-null because equals is called on it.
     */
    public static void removeMessage(MessageRecord me) {
		if(messages == null) {
			return;
		}
		String id = null;
		for(int i = 0, n = messages.size(); i < n; i++) {
			id = ((MessageRecord)messages.elementAt(i)).id;
			if(me.id.equals(id)) {
				messages.removeElementAt(i);
				return;
			}			
		}
	}
	
	private static void deleteById(String id) {
        // readMessages maps a message id to an Integer record number. The map is reloaded after
        // the delete so that later lookups see the current store.
        Utils.deleteReadRecord(((Integer)readMessages.get(id)).intValue());
        readMessages = Utils.loadReadMessages();
	}

	private void confirmDelete() {
		DeleteDialog dg = new DeleteDialog(this);
		dg.setMessage("确认删除?");
		// Putting the dialog on layer 1 shows it as an overlay above this screen.
		GameContext.layers[1] = dg;
	}

	static boolean isShowAll(MessageScreen screen) {
		return screen.showAll;
	}

	/**
	 * Loads into allMessages or latestMessages depending on showAll, then stores total and the page
	 * served. listPageIndex is likewise set to the page served.
	 */
	static void loadPage(MessageScreen screen) {
		// listPageIndex is set to the page that was actually served, so the next ±1 counts from
		// that page.
		if(screen.showAll){
			allMessages = GameContext.fetchSystemMessages(screen.listPageIndex,screen.listPageSize,screen.showAll);
		}else{
			latestMessages = GameContext.fetchSystemMessages(screen.listPageIndex,screen.listPageSize,screen.showAll);
		}
		screen.listTotal = GameContext.lastTotal;
		screen.listShownPage = GameContext.lastPage;
		screen.listPageIndex = screen.listShownPage;
	}

	static void rebuildSystemPanel(MessageScreen screen) {
		screen.buildSystemPanel();
	}

	static void deleteSelected(MessageScreen screen) {
		// The local removal happens only if the delete call returns true. Status 1 records also
		// lose their stored read record. When the list becomes empty, the page is loaded again
		// through openMyPage.
		if(selected.status == 1) {
			if(GameContext.deleteMessage(selected.id)) {
				deleteById(selected.id);
				messages.removeElement(selected);
				screen.myPanel.removeSelected();
			}
		} else {
			if(GameContext.deleteMessage(selected.id)) {
				messages.removeElement(selected);
				screen.myPanel.removeSelected();
			}
		}
		
		if(messages.size() == 0) {
			screen.openMyPage();
		}
	}
}
