/*
 * Lets a type descriptor hand back the Java class it represents.
 */
package app.classes;

import app.types.TypeDescriptor;

/**
 * A type that stands for a Java class.
 */
public interface ClassBackedType extends TypeDescriptor {

    Class getJavaClass();
}
