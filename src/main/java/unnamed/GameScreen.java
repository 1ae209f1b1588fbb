package unnamed;

/**
 * The kit's first screen over the game (screen 0): its right soft key goes back to the game, its
 * left one opens the menu grid.
 */
public final class GameScreen extends BaseScreen {

	public GameScreen() {
		title = "社区";
		// Labels only; GameManager handles these keys.
		softKeys = new String[] { "菜单", "返回游戏" };
	}
}
