import java.io.File;

/**
 * Writes the game's resources under args[0] (src/main/resources): the /bin tables, the placeholder
 * art, sprites and music, and the map scripts.
 */
public class Gen {
	public static void main(String[] args) throws Exception {
		// Without args[0] this throws before any file is written.
		File root = new File(args[0]);
		Tables.write(root);
		Art.write(root);
		Scripts.write(root);
	}
}
