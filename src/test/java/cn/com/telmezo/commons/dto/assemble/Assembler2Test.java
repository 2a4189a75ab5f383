/*
 * Checks that Assembler2 chooses its strategy by the DTO class held for this level together with
 * the source's class, building one DTO or a list. PersonStrategy from AssembleFixtures and
 * MapStrategy here are both registered under PersonView, and both accept PersonDto, so the source
 * type alone tells them apart. The tests also pin down that a held type serves one call, which
 * held classes are accepted, and which registration mistakes are reported.
 */
package cn.com.telmezo.commons.dto.assemble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.Person;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonBrief;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonDto;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonStrategy;
import cn.com.telmezo.commons.dto.assemble.AssembleFixtures.PersonView;
import cn.com.telmezo.commons.exception.SystemException;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class Assembler2Test {

	public static class VipDto extends PersonDto {
	}

	/**
	 * Registered after PersonStrategy for the same DTO: it takes maps only.
	 */
	public static class MapStrategy extends AbstractAssembleStrategy2<Map, PersonView> {
		{
			this.acceptClasses.add(PersonDto.class);
		}

		@Override
		public Class parameterType() {
			return Map.class;
		}

		@Override
		public PersonView convert(Class requireClazz, Map source) {
			// Ignores requireClazz and always builds a plain PersonDto from the map's name key.
			PersonDto dto = new PersonDto();
			dto.setName((String) source.get("name"));
			return dto;
		}
	}

	@BeforeClass
	public static void register() {
		AssembleFixtures.init();
		// Runs once for the class, and the registration lasts for the JVM.
		AssembleStrategyFactory2.get().register(PersonView.class, new MapStrategy());
	}

	@After
	public void clear() {
		AssembleTypeHolder.removeAll();
	}

	@Test
	public void assemblesTheHeldConcreteClass() {
		// Trace: PersonBrief is held and the source is a Person, so PersonStrategy creates a
		// PersonBrief through newInstance and sets its name.
		AssembleTypeHolder.requireTypeOnThisLevel(PersonBrief.class);
		PersonView view = Assembler2.get().assemble(new Person("Li"), PersonView.class);
		assertSame(PersonBrief.class, view.getClass());
		assertEquals("Li", view.getName());

		// Null sources and sources that give no DTO are left out.
		AssembleTypeHolder.requireTypeOnThisLevel(PersonDto.class);
		// Four sources give two DTOs: index 0 from Wang, index 1 from Zhao, each a PersonDto from
		// the single held type.
		List<PersonView> ls = Assembler2.get().assembleList(Arrays.asList(null, new Person("Wang"), new Person(null), new Person("Zhao")), PersonView.class);
		assertEquals(2, ls.size());
		assertSame(PersonDto.class, ls.get(1).getClass());
		assertEquals("Zhao", ls.get(1).getName());
	}

	@Test
	public void theStrategyIsChosenByHeldTypeAndSourceType() {
		AssembleTypeHolder.requireTypeOnThisLevel(PersonDto.class);
		// PersonDto is held and the source is a Map, so MapStrategy runs.
		assertEquals("Ma", Assembler2.get().assemble(Collections.singletonMap("name", "Ma"), PersonView.class).getName());
		// The type was read once.
		assertNull(Assembler2.get().assemble(new Person("Li"), PersonView.class));
		// Only the exact accepted classes, and no interface.
		AssembleTypeHolder.requireTypeOnThisLevel(VipDto.class);
		assertNull(Assembler2.get().assemble(new Person("Li"), PersonView.class));
		AssembleTypeHolder.requireTypeOnThisLevel(PersonView.class);
		// With the interface held, the list call gives an empty list rather than null.
		assertTrue(Assembler2.get().assembleList(Collections.singletonList(new Person("Li")), PersonView.class).isEmpty());
	}

	@Test
	public void registrationErrors() {
		// AssembleFixtures already registered PersonStrategy under PersonView, so this second
		// registration throws.
		SystemException e = assertThrows(SystemException.class, () -> AssembleStrategyFactory2.get().register(PersonView.class, new PersonStrategy()));
		assertTrue(e.getMessage().contains("重复注册"));
		AssembleTypeHolder.requireTypeOnThisLevel(PersonDto.class);
		// PersonDto is passed as the DTO class, but the strategies were registered under
		// PersonView, so no registration is found.
		e = assertThrows(SystemException.class, () -> Assembler2.get().assemble(new Person("Li"), PersonDto.class));
		assertTrue(e.getMessage().contains("未注册"));
	}
}
