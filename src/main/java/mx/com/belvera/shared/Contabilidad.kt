package mx.com.belvera.shared

object ResumenContableCoto {
    fun consulta(coto: Long, desde: String, hasta: String): String = TODO("Account statement, receipts and community accounts")
    fun html(comunidad: String, meses: List<Map<String, String>>): String = TODO("Account statement, receipts and community accounts")
}

object TransparenciaCoto {
    fun consulta(coto: Long, desde: String, hasta: String): String = TODO("Account statement, receipts and community accounts")
}
