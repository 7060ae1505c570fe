package net.garvolor.y9;

import net.garvolor.model.Person;

/**
 * Holds the Person of the current thread. The host application sets it, for example at the start of each
 * request, and clears it with setPerson(null).
 *
 */
public class Y9ThreadLocalHolder {
	private static final ThreadLocal<Person> PERSON = new ThreadLocal<>();

	public static Person getPerson() {
		return PERSON.get();
	}

	public static void setPerson(Person person) {
		PERSON.set(person);
	}
}
