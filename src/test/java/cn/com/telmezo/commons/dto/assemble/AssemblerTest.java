/*
 * Tests Assembler and AssembleStrategyFactory. A static block registers a Person strategy and an
 * Order strategy, both producing PersonDto, before any test runs. The tests then check single and
 * list assembly, null input, a list of Hibernate lazy proxies, and the errors raised for an
 * unregistered source, an unregistered pair and a duplicate registration. It extends
 * I3DataTestBase to get a session factory and the rows o1 to o3 that it resets before each test.
 */
package cn.com.telmezo.commons.dto.assemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.Person;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonDto;
import cn.com.telmezo.commons.exception.SystemException;
import cn.com.telmezo.commons.hibernate.I3DataTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.Test;

@SuppressWarnings("deprecation")
public class AssemblerTest extends I3DataTestBase {

	/**
	 * Copies only the name; the list form calls the single form once per element and keeps the
	 * input order.
	 */
	public static class PersonAssembleStrategy implements IAssembleStrategy<Person, PersonDto> {
		@Override
		public PersonDto convert(Person source) {
			PersonDto dto = new PersonDto();
			dto.setName(source.getName());
			return dto;
		}

		@Override
		public List<PersonDto> convert(Collection<Person> sources) {
			List<PersonDto> ls = new ArrayList<>();
			for (Person source : sources) {
				ls.add(convert(source));
			}
			return ls;
		}
	}

	/**
	 * Maps the I3DataTestBase Order entity to the same PersonDto, so two source types share one
	 * target type.
	 */
	public static class OrderAssembleStrategy implements IAssembleStrategy<Order, PersonDto> {
		@Override
		public PersonDto convert(Order source) {
			PersonDto dto = new PersonDto();
			dto.setName(source.getName());
			return dto;
		}

		@Override
		public List<PersonDto> convert(Collection<Order> sources) {
			List<PersonDto> ls = new ArrayList<>();
			for (Order source : sources) {
				ls.add(convert(source));
			}
			return ls;
		}
	}

	static {
		// These registrations run once, when the class loads, in the factory returned by get();
		// the duplicate-registration check in unregisteredAndDuplicatePairsFail depends on this
		// one having happened.
		AssembleStrategyFactory.get().register(Person.class, PersonDto.class, new PersonAssembleStrategy());
		AssembleStrategyFactory.get().register(Order.class, PersonDto.class, new OrderAssembleStrategy());
	}

	@Test
	public void assemblesWithTheRegisteredStrategy() {
		assertEquals("Li", Assembler.get().assemble(new Person("Li"), PersonDto.class).getName());
		List<PersonDto> ls = Assembler.get().assembleList(Arrays.asList(new Person("Wang"), new Person("Zhao")), PersonDto.class);
		assertEquals("Zhao", ls.get(1).getName());
		// A null source gives null instead of an exception.
		assertNull(Assembler.get().assemble(null, PersonDto.class));
		// A list that holds only nulls gives an empty list.
		assertTrue(Assembler.get().assembleList(Arrays.asList(null, null), PersonDto.class).isEmpty());
	}

	@Test
	public void aListOfLazyProxiesUsesTheStrategyOfTheEntity() {
		// load returns an uninitialized proxy of Order for row o1, whose name is "a". The
		// assembler has to choose the Order strategy for that proxy, and inTx keeps the session
		// open while getName initializes it.
		List<PersonDto> ls = inTx(() -> Assembler.get().assembleList(Arrays.asList(sf.getCurrentSession().load(Order.class, "o1")), PersonDto.class));
		assertEquals("a", ls.get(0).getName());
	}

	@Test
	public void unregisteredAndDuplicatePairsFail() {
		SystemException e = assertThrows(SystemException.class, () -> Assembler.get().assemble("Li", PersonDto.class));
		// With no strategy for the source type at all, the message names only the source class.
		assertEquals("未注册：java.lang.String", e.getMessage());
		e = assertThrows(SystemException.class, () -> Assembler.get().assembleList(Arrays.asList(new Person("Li")), Person.class));
		// Person has a strategy, but not one with Person as the target, so the message ends with
		// "source/target" class names.
		assertTrue(e.getMessage().endsWith(Person.class.getName() + "/" + Person.class.getName()));
		e = assertThrows(SystemException.class, () -> AssembleStrategyFactory.get().register(Person.class, PersonDto.class, new PersonAssembleStrategy()));
		assertTrue(e.getMessage().contains("重复注册"));
	}
}
