package sidebar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.list.PathKey;
import app.list.PreparedMenuHierarchy;
import app.tree.TreeBuilder;

/** The category tree of the side navigation, as ScreenManager.refreshSideNav rebuilds it. */
@RunWith(RobolectricTestRunner.class)
public class SideBarListViewTest {

    private static PreparedMenuHierarchy node(String... path) {
        String name = path.length == 0 ? "Home" : path[path.length - 1];
        return new PreparedMenuHierarchy(null, new PathKey(path), name, null, null, null, (short) 0, 0L, null, false);
    }

    @Test
    public void topLevelShowsAndTheOpenPathExpands() {
        PreparedMenuHierarchy root = node();
        PreparedMenuHierarchy a = node("A");
        PreparedMenuHierarchy a1 = node("A", "A1");
        PreparedMenuHierarchy b = node("B");
        a.children = new PreparedMenuHierarchy[] {a1};
        root.children = new PreparedMenuHierarchy[] {a, b};

        SideBarListView list = new SideBarListView(RuntimeEnvironment.getApplication(), null);
        list.buildTree(root, new TreeBuilder<>(list.treeManager));
        list.treeManager.expandBelow(0L);
        list.treeManager.collapseBelow(0L);
        // ids follow the tree order: Home 0, A 1, A1 2, B 3
        assertEquals(Arrays.asList(0L, 1L, 3L), list.treeManager.getVisibleList());

        list.updateNodes(new PathKey[] {new PathKey(new String[] {"A", "A1"})}, true);
        assertEquals(Arrays.asList(0L, 1L, 2L, 3L), list.treeManager.getVisibleList());
        assertTrue(a1.expanded);
        assertFalse(a.expanded);
        assertEquals(1, list.treeManager.getLevel(1L));
        assertEquals(2, list.treeManager.getLevel(2L));
    }
}
