/*
 * Pairs a jar name with a test class name, held in two package-visible fields.
 */
package nl.dalnofen.sage.slimplayer;

	public class ClassDef {
		
		public ClassDef(String jar,String testClassName) {
			this.testClassName = testClassName;
			this.jar = jar;
		}
		String testClassName;
		String jar;
	}
