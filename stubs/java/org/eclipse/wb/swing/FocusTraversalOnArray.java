/*
 * Substituto (stand-in) da classe de mesmo nome do editor visual de telas, que não é servida por
 * nenhum repositório: uma ordem de foco que percorre os componentes do array na ordem dada,
 * voltando ao início depois do último.
 */
package org.eclipse.wb.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.util.Arrays;
import java.util.List;

public class FocusTraversalOnArray extends FocusTraversalPolicy {

	private final List<Component> componentes;

	public FocusTraversalOnArray( Component[] componentes ) {
		this.componentes = Arrays.asList( componentes );
	}

	private Component vizinho( Component atual, int passo ) {
		int tamanho = componentes.size();
		int indice = componentes.indexOf( atual );
		if ( indice < 0 ) {
			indice = passo > 0 ? -1 : 0;
		}
		return componentes.get( Math.floorMod( indice + passo, tamanho ) );
	}

	@Override
	public Component getComponentAfter( Container raiz, Component atual ) {
		return vizinho( atual, 1 );
	}

	@Override
	public Component getComponentBefore( Container raiz, Component atual ) {
		return vizinho( atual, -1 );
	}

	@Override
	public Component getFirstComponent( Container raiz ) {
		return componentes.get( 0 );
	}

	@Override
	public Component getLastComponent( Container raiz ) {
		return componentes.get( componentes.size() - 1 );
	}

	@Override
	public Component getDefaultComponent( Container raiz ) {
		return getFirstComponent( raiz );
	}
}
