// Stand-in for the host's base class of JUnit 4 test cases (the tests use none of its members).
package org.mule.tck.junit4;

public abstract class AbstractMuleTestCase {
}
