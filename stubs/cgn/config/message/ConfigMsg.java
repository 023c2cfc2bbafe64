/*
 * Stand-in for the configuration database service's message classes (cgn.config.message.ConfigMsg):
 * only the nested types and members the XCI GUI uses.
 */
package cgn.config.message;

public final class ConfigMsg {

	private ConfigMsg() {
	}

	/**
	 * What happens to the stored entries of a component that are not in a setConfiguration call:
	 * KEEP leaves them, DELETE removes them.
	 */
	public enum SetMode {
		SET_MODE_KEEP, SET_MODE_DELETE
	}

	/**
	 * One name/value entry of a component.
	 */
	public static final class ConfigurationEntry {
		private final String name;
		private final String value;
		private final int flags;

		private ConfigurationEntry(Builder builder) {
			this.name = builder.name;
			this.value = builder.value;
			this.flags = builder.flags;
		}

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public int getFlags() {
			return flags;
		}

		public static final class Builder {
			private String name;
			private String value;
			private int flags;

			private Builder() {
			}

			public Builder setName(String name) {
				this.name = name;
				return this;
			}

			public Builder setValue(String value) {
				// as the service's message builders do, a null value is refused
				if (value == null) {
					throw new NullPointerException();
				}
				this.value = value;
				return this;
			}

			public Builder setFlags(int flags) {
				this.flags = flags;
				return this;
			}

			public ConfigurationEntry build() {
				return new ConfigurationEntry(this);
			}
		}
	}

	/**
	 * A component (a named set of entries of one component type) with its id in the store.
	 */
	public static final class ComponentEntry {
		private final int idComponent;
		private final String name;

		public ComponentEntry(int idComponent, String name) {
			this.idComponent = idComponent;
			this.name = name;
		}

		public int getIdComponent() {
			return idComponent;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * A component type with its id in the store.
	 */
	public static final class ComponentTypeEntry {
		private final int idComponentType;
		private final String name;

		public ComponentTypeEntry(int idComponentType, String name) {
			this.idComponentType = idComponentType;
			this.name = name;
		}

		public int getIdComponentType() {
			return idComponentType;
		}

		public String getName() {
			return name;
		}
	}
}
