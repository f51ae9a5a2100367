/*
 * Walks a node and all its descendants depth-first as one stream, parent before children.
 */
package beans.tree;

import java.util.stream.Stream;

public class TreeStream {
    public static Stream<TestTreeNode> flatten(TestTreeNode node) {
        return Stream.concat(Stream.of(node), ((java.util.List<TestTreeNode>) node.getChildren()).stream().flatMap(TreeStream::flatten));
    }
}
