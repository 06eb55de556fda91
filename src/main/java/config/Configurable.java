package config;

/**
 * Something that can be configured from a configuration node.
 */
public interface Configurable {
    /**
     * Implementations raise ConfigException when the node's values cannot be applied.
     */
    public abstract void configure(ConfigNode n) throws ConfigException;
}
