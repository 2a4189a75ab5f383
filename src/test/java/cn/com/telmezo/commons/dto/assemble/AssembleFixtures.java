package cn.com.telmezo.commons.dto.assemble;

import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfig;
import cn.com.telmezo.commons.dto.assemble.annotations.AssembleConfigs;
import cn.com.telmezo.commons.util.ClassUtils;

/**
 * Sources, DTOs and a strategy shared by the tests; the static factories keep registrations for
 * the whole JVM, so they are registered here once.
 */
public class AssembleFixtures {

	static {
		AssembleStrategyFactory2.get().register(PersonView.class, new PersonStrategy());
		AssembleStrategyFactory3.get().register(PersonView.class);
	}

	static void init() {
	}

	public static class Person {
		private final String name;

		public Person(String name) {
			this.name = name;
		}

		public String getName() {
			return this.name;
		}
	}

	@AssembleConfigs(@AssembleConfig(className = "cn.com.telmezo.commons.dto.assemble.AssembleFixtures$Person", dtoAttr = "name"))
	public interface PersonView {
		String getName();

		void setName(String name);
	}

	public static class PersonDto implements PersonView {
		private String name;

		public String getName() {
			return this.name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public static class PersonBrief extends PersonDto {
	}

	/**
	 * Builds the held type; a person without a name gives no DTO.
	 */
	public static class PersonStrategy extends AbstractAssembleStrategy2<Person, PersonView> {
		{
			this.acceptClasses.add(PersonDto.class);
			this.acceptClasses.add(PersonBrief.class);
		}

		@Override
		public Class parameterType() {
			return Person.class;
		}

		@Override
		public PersonView convert(Class requireClazz, Person source) {
			if (source.getName() == null) {
				return null;
			}
			PersonView view = (PersonView) ClassUtils.newInstance(requireClazz);
			view.setName(source.getName());
			return view;
		}
	}
}
