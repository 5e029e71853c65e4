#!/usr/bin/env python3
"""Substituto (stand-in) do terminal TPT, que não existe nestas máquinas.

Abre um pseudo-terminal, escreve na primeira linha o caminho do seu outro lado (por exemplo
/dev/pts/3) e responde nele, como o terminal, aos comandos do TPT UPDATE: versão de firmware,
número de série, entrada no bootloader, versão do bootloader e gravação dos registros Intel HEX
da EEPROM e da FLASH. Cada registro recebido, e tudo o mais que chegar, é escrito numa linha.
Roda até ser encerrado.
"""
import argparse
import os
import pty
import time
import tty

ESC = "\x1b"


def responde(fd, texto, em_partes=False):
	if not em_partes:
		os.write(fd, texto.encode("latin-1"))
		return
	# A porta serial entrega a resposta em pedaços de tamanhos quaisquer: aqui, em dois
	meio = len(texto) // 2
	os.write(fd, texto[:meio].encode("latin-1"))
	time.sleep(0.05)
	os.write(fd, texto[meio:].encode("latin-1"))


def confere(registro, tamanho_flash, flash):
	"""Resposta a um registro Intel HEX: '~' bom, '-' checksum errado, '@' fim de arquivo,
	'%' dados da FLASH além do seu tamanho."""
	try:
		dados = bytes.fromhex(registro[1:])
	except ValueError:
		return "-"
	if sum(dados) % 256 != 0:
		return "-"
	if dados[3] == 0x01:
		return "@"
	endereco = dados[1] * 256 + dados[2]
	if flash and dados[3] == 0x00 and endereco + dados[0] > tamanho_flash:
		return "%"
	return "~"


def main():
	opcoes = argparse.ArgumentParser(description=__doc__.splitlines()[0])
	opcoes.add_argument("--firmware", default="TPT V3.5 17.12.2026", help="versão de firmware, 19 caracteres")
	opcoes.add_argument("--serie", default="NS2026000123", help="número de série, 12 caracteres")
	opcoes.add_argument("--bootloader", default="BOOT V1.3?", help="versão do bootloader, com V e terminada em ?")
	opcoes.add_argument("--ignorar-update", type=int, default=0, help="quantos ESC*UPDATE ignorar")
	opcoes.add_argument("--tamanho-flash", type=lambda v: int(v, 0), default=0x8000, help="bytes de FLASH")
	args = opcoes.parse_args()

	mestre, escravo = pty.openpty()
	tty.setraw(escravo)
	print(os.ttyname(escravo), flush=True)

	aplicacao = [ESC + "*FW", ESC + "*NS", ESC + "*UPDATE"]
	bootloader = ["BTL", "*!", "*DEL*"]
	comandos = aplicacao
	ignorar = args.ignorar_update
	arquivo = None  # durante a gravação: 0 EEPROM, 1 FLASH
	recebido = ""
	while True:
		recebido += os.read(mestre, 4096).decode("latin-1")
		while recebido:
			if arquivo is not None:
				inicio = recebido.find(":")
				if inicio < 0 or len(recebido) < inicio + 3:
					break
				try:
					tamanho = 1 + 2 * (int(recebido[inicio + 1:inicio + 3], 16) + 5)
				except ValueError:
					tamanho = 3
				if len(recebido) < inicio + tamanho:
					break
				registro = recebido[inicio:inicio + tamanho]
				recebido = recebido[inicio + tamanho:]
				print(registro, flush=True)
				resposta = confere(registro, args.tamanho_flash, arquivo == 1)
				if resposta == "@":
					arquivo = arquivo + 1 if arquivo == 0 else None
				responde(mestre, resposta)
				continue
			comando = next((c for c in comandos if recebido.startswith(c)), None)
			if comando is None:
				if any(c.startswith(recebido) for c in comandos):
					break
				# Texto que não é comando (teclas repassadas pelo programa) é escrito como veio
				proximo = min([i for i in (recebido.find(c[0], 1) for c in comandos) if i > 0] or [len(recebido)])
				print(recebido[:proximo], flush=True)
				recebido = recebido[proximo:]
				continue
			recebido = recebido[len(comando):]
			print(repr(comando), flush=True)
			if comando == ESC + "*FW":
				responde(mestre, args.firmware, True)
			elif comando == ESC + "*NS":
				responde(mestre, args.serie, True)
			elif comando == ESC + "*UPDATE":
				if ignorar > 0:
					ignorar -= 1
				else:
					comandos = bootloader
					responde(mestre, "^")
			elif comando == "BTL":
				responde(mestre, args.bootloader)
			elif comando == "*!":
				arquivo = 0
			elif comando == "*DEL*":
				comandos = aplicacao


if __name__ == "__main__":
	main()
