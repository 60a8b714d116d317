/*
 * Single-method contract that maps one Node to another Node.
 */
package com.mibevia.beep;

public interface Transformer {

    @BlockResult
    public Node transform(Node transformerDefinitionNode);

}
